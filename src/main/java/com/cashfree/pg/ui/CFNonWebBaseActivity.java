/*
 * An abstract base for payment screens that are not web-based. It drives an order through create,
 * verify and cancel API calls behind one shared progress dialog. createOrder posts the order, and
 * an OK reply stores transactionId and token in orderDetails before handing the JSON to the
 * subclass. verifyPayment polls the verification API, and any status that is not final schedules
 * another poll while uiState stays VERIFY. sendResponse delivers SUCCESS, FAILURE and FAILED
 * results and turns any other status into cancelOrder, whose callbacks end in cancelResponse.
 * Results reach onCFResponseReceived, which sets a RESULT_OK intent, clears the transactional
 * preferences, finishes the activity and stops analytics capture.
 */
package com.cashfree.pg.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.api.CancelOrderApi;
import com.cashfree.pg.data.remote.api.CreateOrderApi;
import com.cashfree.pg.data.remote.api.VerifyOrderApi;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CFResponseGenerator;
import com.cashfree.pg.utils.CLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CFNonWebBaseActivity extends CFBasePaymentActivity {

    /**
     * This uses the runtime class name, so log lines show the concrete subclass.
     */
    public final String TAG = getClass().getName();
    public CreateOrderApi.OrderType orderType;
    public ProgressDialog progress;
    public boolean progressDialogShowing;
    /**
     * Counts verification replies that were not final. Once it reaches 5, the next reply is
     * reported whatever its status.
     */
    private int verifyPaymentRetryCount;
    public boolean isPaymentInProgress;
    /**
     * Stays null until a subclass sets it. A scheduled retry checks for VERIFY, and the cancel and
     * response paths set FINISHED so that a pending retry does nothing.
     */
    public UIState uiState = null;
    /**
     * Shared by createOrder and verifyPayment. It clears the dialog and the in-progress flag, then
     * reports FAILED with a fixed message through failureResponse.
     */
    public APIErrorListener errorListener = new APIErrorListener() {
        public void onError(String message) {
            CFNonWebBaseActivity.this.dismissProgressBar();
            CFNonWebBaseActivity.this.unMarkAPICallInProgress();
            CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_FAILURE, toString(), Collections.singletonMap("failure_message", message));
            CFNonWebBaseActivity.this.failureResponse("Unable to process request.", false);
        }
    };
    public APISuccessListener verifyPaymentResponseListener = new APISuccessListener() {

        public void onSuccess(String response) {
            CLog.d(CFNonWebBaseActivity.this.TAG, "On Response payment verification" + response);
            CFNonWebBaseActivity.this.unMarkAPICallInProgress();
            HashMap<String, String> hashMap = new HashMap<>();
            try {
                JSONObject responseJson = new JSONObject(response);
                // Final state or retries exhausted: report; otherwise poll again.
                if (responseJson.get("txStatus").equals(ApiConstants.TxnState.SUCCESS.name()) || responseJson.get("txStatus").equals(ApiConstants.TxnState.FAILURE.name()) || responseJson.get("txStatus").equals(ApiConstants.TxnState.FAILED.name()) || responseJson.get("txStatus").equals(ApiConstants.TxnState.CANCELLED.name()) || CFNonWebBaseActivity.this.verifyPaymentRetryCount >= 5) {
                    // Each field of the reply is copied into the result map as a string, so the
                    // merchant receives all returned keys.
                    Iterator<String> keys = responseJson.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        if (next != null) {
                            hashMap.put(next, responseJson.get(next).toString());
                        }
                    }
                    CFNonWebBaseActivity.this.dismissProgressBar();
                    CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_SUCCESS, toString());
                    CFNonWebBaseActivity.this.sendResponse(hashMap);
                    return;
                }
                CFNonWebBaseActivity.this.verifyPaymentRetryCount++;
                CLog.d(CFNonWebBaseActivity.this.TAG, "paymentVerification retryCount : " + CFNonWebBaseActivity.this.verifyPaymentRetryCount);
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_RETRYING, toString());
                // The Handler uses the calling thread's looper, and the next poll runs 2500 ms
                // later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The state is checked again because a cancel or a final response during
                        // the delay sets FINISHED, which stops further polling.
                        if (CFNonWebBaseActivity.this.uiState == UIState.VERIFY) {
                            CFNonWebBaseActivity.this.verifyPayment();
                        }
                    }
                }, 2500);
            } catch (JSONException e) {
                e.printStackTrace();
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_FAILURE, toString(), Collections.singletonMap("failure_message", e.getMessage()));
                CLog.e(CFNonWebBaseActivity.this.TAG, "onResponse(): Error in verification response JSON");
                CFNonWebBaseActivity.this.failureResponse("Error in payment verification", false);
            }
        }
    };
    public APISuccessListener orderCreationResponseListener = new APISuccessListener() {
        public void onSuccess(String response) {
            CLog.d(CFNonWebBaseActivity.this.TAG, "Order Create Response: " + response);
            CFNonWebBaseActivity.this.unMarkAPICallInProgress();
            CFNonWebBaseActivity.this.dismissProgressBar();
            try {
                JSONObject responseJson = new JSONObject(response);
                // Only an exact "OK" status counts as success, and any other status takes the
                // server's message as the failure text.
                if (responseJson.get("status").equals("OK")) {
                    CLog.d(CFNonWebBaseActivity.this.TAG, "Order created successfully");
                    // getString throws if transactionId or jwtToken is missing, and the broad
                    // catch below turns that into a generic failure.
                    CFNonWebBaseActivity.this.orderDetails.put("transactionId", responseJson.getString("transactionId"));
                    CFNonWebBaseActivity.this.orderDetails.put("token", responseJson.getString("jwtToken"));
                    CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_SUCCESS, toString());
                    CFNonWebBaseActivity.this.handleOrderCreationResponse(responseJson);
                    return;
                }
                CLog.d(CFNonWebBaseActivity.this.TAG, "Order creation failed");
                String message = responseJson.getString("message");
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_FAILURE, toString(), Collections.singletonMap("failure_message", message));
                CFNonWebBaseActivity.this.failureResponse(message, false);
            } catch (Exception e) {
                e.printStackTrace();
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_FAILURE, toString(), Collections.singletonMap("failure_message", "Unable to process this request"));
                CFNonWebBaseActivity.this.failureResponse("Unable to process this request", false);
            }
        }
    };

    private void dismissProgressBar() {
        try {
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
        } catch (Exception unused) {
        } finally {
            // Clearing the field even when dismiss throws makes the next showProgress build a
            // fresh dialog.
            this.progress = null;
        }
    }

    /**
     * Static helpers let code without an instance of this class return a result in the same intent
     * format.
     */
    public static void failureResponse(Activity activity, String message) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("txStatus", "FAILED");
        hashMap.put("txMsg", message);
        onCFResponseReceived(activity, hashMap);
    }

    public static void onBackPressed(Activity activity) {
        HashMap<String, String> hashMap = new HashMap<>();
        // This status is written in mixed case, unlike the TxnState names used elsewhere.
        hashMap.put("txStatus", "Cancelled");
        onCFResponseReceived(activity, hashMap);
    }

    public static void onCFResponseReceived(Activity activity, Map<String, String> map) {
        Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        // Each map entry becomes a string extra next to the fixed type marker.
        for (Map.Entry<String, String> next : map.entrySet()) {
            intent.putExtra(next.getKey(), next.getValue());
        }
        activity.setResult(Activity.RESULT_OK, intent);
        SDKPreferencesRepository preferencesRepository = new SDKPreferencesRepository();
        // Transactional data is cleared and archived before finish, so a later launch does not see
        // this order's stored data.
        preferencesRepository.removeTransactionalData();
        preferencesRepository.archive(activity);
        activity.finish();
        // Capture stops only after the result is set and finish is requested.
        AnalyticsUtil.stopCapturing();
    }

    /**
     * If there is no action bar, requireNonNull throws and is caught. orientation == 0 requests portrait,
     * anything else landscape.
     */
    public static void setupUI(AppCompatActivity appCompatActivity, int orientation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
                Objects.requireNonNull(supportActionBar);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            } catch (Exception unused) {
                CLog.d(appCompatActivity.getClass().getName(), "Action bar not available");
            }
        }
        try {
            if (orientation == 0) {
                appCompatActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                appCompatActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception unused2) {
        }
    }

    public void cancelOrder() {
        try {
            showProgress("", "Please wait...");
        } catch (Exception unused) {
            // A failed dialog is logged, and the cancel request is still sent.
            this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.DLG_EXP_CANCEL, toString());
        }
        this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_REQUEST, toString());
        // The success and error callbacks both end in cancelResponse, so a cancelled result is
        // delivered whatever the API returns.
        new CancelOrderApi().cancelOrder(this, getStage(), this.orderType, this.orderDetails, new APISuccessListener() {
            public void onSuccess(String response) {
                CLog.d(CFNonWebBaseActivity.this.TAG, response);
                CFNonWebBaseActivity.this.uiState = UIState.FINISHED;
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_SUCCESS, toString());
                CFNonWebBaseActivity.this.dismissProgressBar();
                CFNonWebBaseActivity.this.cancelResponse();
            }
        }, new APIErrorListener() {
            public void onError(String message) {
                CFNonWebBaseActivity.this.uiState = UIState.FINISHED;
                CFNonWebBaseActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CANCEL_TRANSACTION_FAILURE, toString(), Collections.singletonMap("failure_message", message));
                CFNonWebBaseActivity.this.dismissProgressBar();
                CFNonWebBaseActivity.this.cancelResponse();
            }
        });
    }

    public void cancelResponse() {
        this.uiState = UIState.FINISHED;
        logEvents(ApiConstants.TxnState.CANCELLED.name());
        CLog.d(this.TAG, "message = Unable to process payment.");
        HashMap<String, String> hashMap = new HashMap<>();
        // The order id comes from the preference store and is left out of the result when null.
        String orderId = CFResponseGenerator.getOrderId(this.preferencesRepository);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txStatus", ApiConstants.TxnState.CANCELLED.toString());
        onCFResponseReceived(this, hashMap);
    }

    /**
     * The orderType parameter is passed to the API, while the orderType field used later by cancel
     * and verify is not set here.
     */
    public void createOrder(CreateOrderApi.OrderType orderType) {
        this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CREATE_ORDER_REQUEST, toString());
        try {
            showProgress("Initiating Payment", "Please wait...");
        } catch (Exception unused) {
            this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.DLG_EXP_CREATE_ORDER, toString());
        }
        // The in-progress flag stays set until a create listener calls unMarkAPICallInProgress.
        markAPICallInProgress();
        new CreateOrderApi().createOrder(this, getStage(), orderType, this.orderDetails, this.orderCreationResponseListener, this.errorListener);
    }

    /**
     * showToast adds a toast, nothing else. FAILED passes sendResponse's check, so this result is delivered
     * rather than turning into a cancel.
     */
    public void failureResponse(String message, boolean showToast) {
        HashMap<String, String> hashMap = new HashMap<>();
        // As in cancelResponse, orderId is added only when the store returns one.
        String orderId = CFResponseGenerator.getOrderId(this.preferencesRepository);
        if (orderId != null) {
            hashMap.put("orderId", orderId);
        }
        hashMap.put("txMsg", message);
        hashMap.put("txStatus", "FAILED");
        CLog.d(this.TAG, "failureResponse = " + message);
        if (showToast) {
            showShortToast(this, "Payment failed.");
        }
        sendResponse(hashMap);
    }

    public boolean getConfirmOnExit() {
        return Boolean.parseBoolean(this.preferencesRepository.getPref("confirmOnExit", Boolean.TRUE.toString()));
    }

    public int getOrientation() {
        return Integer.parseInt(this.preferencesRepository.getPref("orientation", "0"));
    }

    /**
     * This overrides the base class: the stage is read from the preference store instead of
     * orderDetails, with the same PROD default.
     */
    public String getStage() {
        return this.preferencesRepository.getPref("stage", "PROD");
    }

    /**
     * Called only after an OK reply, once transactionId and token are in orderDetails. Anything
     * thrown is reported as a generic failure.
     */
    public abstract void handleOrderCreationResponse(JSONObject orderResponse) throws JSONException;

    public void markAPICallInProgress() {
        this.isPaymentInProgress = true;
    }

    /**
     * Of these states, only VERIFY is read and only FINISHED is written by the code here.
     */
    public enum UIState {
        CREATE,
        OPEN,
        VERIFY,
        CANCEL,
        FINISHED
    }

    /**
     * This overrides the base behaviour: both branches call cancelOrder, which asks the server to
     * cancel, instead of sending a cancelled result directly.
     */
    public void onBackPressed() {
        if (getConfirmOnExit()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exiting payment").setMessage("Are you sure you want to exit payment?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    CLog.d(CFNonWebBaseActivity.this.TAG, "onBackPressed");
                    CFNonWebBaseActivity.this.cancelOrder();
                }
            }).setNegativeButton("No", null).create();
            if (!isFinishing()) {
                alertDialog.show();
            }
        } else {
            CLog.d(this.TAG, "onBackPressed");
            cancelOrder();
        }
    }

    public void onDestroy() {
        if (this.progress != null && this.progress.isShowing()) {
            dismissProgressBar();
            this.progress = null;
        }
        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle bundle) {
        // The in-progress flag is saved under this key so it can be read when the activity is
        // recreated.
        bundle.putBoolean("PAYMENT_IN_PROGRESS", this.isPaymentInProgress);
        super.onSaveInstanceState(bundle);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
        // The dialog is dismissed on stop, after the base class has archived the preference store.
        dismissProgressBar();
    }

    public void sendResponse(Map<String, String> map) {
        this.uiState = UIState.FINISHED;
        // Comparison ignores case, so "success" and "Failed" are delivered. A missing key or any
        // other status, such as PENDING or CANCELLED, calls cancelOrder instead.
        if (!map.containsKey("txStatus") || (!map.get("txStatus").equalsIgnoreCase(ApiConstants.TxnState.SUCCESS.name()) && !map.get("txStatus").equalsIgnoreCase(ApiConstants.TxnState.FAILURE.name()) && !map.get("txStatus").equalsIgnoreCase(ApiConstants.TxnState.FAILED.name()))) {
            cancelOrder();
            return;
        }
        logEvents(map.get("txStatus"));
        onCFResponseReceived(this, map);
    }

    public void showProgress(String title, String message) {
        CLog.d(this.TAG, "Loader title : " + title + ", " + "msg : " + message);
        if (!isFinishing()) {
            // One dialog is reused, and only a newly built dialog gets the dismiss listener that
            // clears progressDialogShowing.
            if (this.progress == null) {
                this.progress = new ProgressDialog(this);
                this.progress.setTitle(title);
                this.progress.setMessage(message);
                this.progressDialogShowing = true;
                this.progress.setCancelable(false);
                this.progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        CFNonWebBaseActivity.this.progressDialogShowing = false;
                    }
                });
            } else if (!this.progress.isShowing()) {
                this.progress.setTitle(title);
                this.progress.setMessage(message);
            }
            this.progress.show();
        }
    }

    public void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void unMarkAPICallInProgress() {
        this.isPaymentInProgress = false;
    }

    public void verifyPayment() {
        CLog.d(this.TAG, "verifying Payment ....");
        markAPICallInProgress();
        this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.VERIFY_TRANSACTION_REQUEST, toString());
        try {
            showProgress("Checking", "Please wait while we check the status of your payment.");
        } catch (Exception unused) {
            this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.DLG_EXP_VERIFY, toString());
        }
        // The application context is passed here, while createOrder and cancelOrder pass the
        // activity.
        new VerifyOrderApi().verifyPayment(getApplicationContext(), getStage(), this.orderType, this.orderDetails, this.verifyPaymentResponseListener, this.errorListener);
    }
}
