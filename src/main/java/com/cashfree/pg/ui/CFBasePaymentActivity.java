/*
 * A base payment screen that starts the analytics service if needed, restores the SDK preference
 * store and loads the order details from it. It then sets the screen orientation from a stored
 * value. If the order details are empty, or their order id and token match the last stored
 * transaction, it records an error event, uploads the event log and sends a pending response.
 * Otherwise it saves the order id and token for later checks. The back button either shows a
 * confirmation dialog or sends a cancelled response, and each logged event uploads the whole event
 * log for the current stage.
 */
package com.cashfree.pg.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.data.model.PaymentEventLog;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.AddLogApi;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CLog;

import java.util.HashMap;

public class CFBasePaymentActivity extends AppCompatActivity {
    private static final String TAG = CFBasePaymentActivity.class.getName();
    public AlertDialog dialog;
    /**
     * Order parameters read from the preference store, keyed by names such as appId, orderId,
     * tokenData, source, stage and orderCurrency.
     */
    public HashMap<String, String> orderDetails;
    public PaymentEventLog paymentEventLog;
    public SDKPreferencesRepository preferencesRepository;
    public CFResponseHandler responseHandler;

    public boolean getConfirmOnExit() {
        // The stored value is text, so a missing key counts as "true" and any other text parses as
        // false.
        return Boolean.parseBoolean(preferencesRepository.getPref("confirmOnExit", Boolean.TRUE.toString()));
    }

    public void getExtras() {
        getExtras(Boolean.FALSE);
    }

    /**
     * When force is true, the check against the previous transaction is skipped and the order is
     * accepted as new.
     */
    public void getExtras(Boolean force) {
        CLog.d(TAG, "Getting values from extras bundle");
        HashMap<String, String> stored = preferencesRepository.getALL();
        // A null result from the store leaves whatever orderDetails already held.
        if (stored != null) {
            this.orderDetails = stored;
        }
        if (this.orderDetails.size() == 0) {
            this.paymentEventLog = new PaymentEventLog("not_available", "1.7.28", "not_available", this, "app-sdk");
            this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.ORDER_DETAILS_EMPTY_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            logEvents(ApiConstants.PAYMENT_EVENTS.PENDING.name());
            this.responseHandler = new CFResponseHandler();
            this.responseHandler.sendPendingResponse(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
            return;
        }
        this.paymentEventLog = new PaymentEventLog(this.orderDetails.get("appId"), "1.7.28", this.orderDetails.get("orderId"), this, this.orderDetails.get("source"));
        // This is the normal path, taken for a forced call or an order that differs from the last
        // one recorded.
        if (force || validateIntentDataWithPreviousTransactionData(this.orderDetails)) {
            if (!this.orderDetails.containsKey("orderCurrency")) {
                this.orderDetails.put("orderCurrency", "INR");
            }
            // Recording this order's id and token means a later launch with the same pair takes
            // the restart branch below instead of starting again.
            this.preferencesRepository.storePref("lastOrderID", this.orderDetails.get("orderId"));
            this.preferencesRepository.storePref("lastTokenData", this.orderDetails.get("tokenData"));
            this.preferencesRepository.archive(this);
            return;
        }
        // Reached only when both orderId and tokenData match the stored pair, which is treated as
        // a restarted activity.
        this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.ACTIVITY_RESTART_ERROR, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
        logEvents(ApiConstants.PAYMENT_EVENTS.PENDING.name());
        this.responseHandler = new CFResponseHandler();
        this.responseHandler.sendPendingResponse(this, "internal-sdk-error - Something went wrong. Please check the txn status using our backend API.");
    }

    public int getOrientation() {
        // Stored as text: "0" selects portrait in onCreate and any other number selects landscape.
        return Integer.parseInt(this.preferencesRepository.getPref("orientation", "0"));
    }

    public String getStage() {
        // The stage comes from orderDetails with PROD as the default, which decides the
        // environment that AddLogApi posts to.
        return this.orderDetails.containsKey("stage") ? this.orderDetails.get("stage") : "PROD";
    }

    /**
     * event must be the exact name of a PAYMENT_EVENTS constant, or valueOf throws
     * IllegalArgumentException. Upload errors are only logged.
     */
    public void logEvents(String event) {
        this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.valueOf(event), toString());
        String eventLog = this.paymentEventLog.toString();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("eventLog", eventLog);
        CLog.d(TAG, "Payment events Logged : " + eventLog);
        // There is no success listener, and errors only reach the debug log, so a failed upload
        // does not stop the payment flow.
        new AddLogApi().addLog(getApplicationContext(), getStage(), hashMap, null, new APIErrorListener() {
            public void onError(String message) {
                CLog.d(CFBasePaymentActivity.TAG, "Analytics Error: " + message);
            }
        });
    }

    public void onBackPressed() {
        if (getConfirmOnExit()) {
            showCancelAlert();
        } else {
            this.responseHandler.sendCancelledResponse(this);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every result ends in AnalyticsUtil.stopCapturing, which needs the analytics service; a
        // merchant app that starts these screens directly has not started it.
        if (CFAnalyticsService.getInstance() == null) {
            CFAnalyticsService.initialize(getApplicationContext());
        }
        CLog.getBuildConfigValue(this);
        this.preferencesRepository = new SDKPreferencesRepository();
        // The store must be restored before getOrientation and getExtras run, because both read
        // from it.
        this.preferencesRepository.restore(this);
        try {
            // A failed orientation request, including a non-numeric stored value, is ignored and
            // the default orientation stays.
            setRequestedOrientation(getOrientation() == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } catch (Exception unused) {
        }
        getExtras();
    }

    public void onStop() {
        super.onStop();
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // Archiving on stop saves the store, including the lastOrderID and lastTokenData written
        // by getExtras.
        this.preferencesRepository.archive(this);
    }

    public void showCancelAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exiting payment").setMessage("Are you sure you want to exit payment?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                CFBasePaymentActivity.this.responseHandler.sendCancelledResponse(CFBasePaymentActivity.this);
                // Calling super skips this class's onBackPressed, so the dialog does not reopen,
                // and the default back action runs after the cancelled result is sent.
                CFBasePaymentActivity.super.onBackPressed();
                CFBasePaymentActivity.this.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.NAV_BACK_EXIT, toString());
                CFBasePaymentActivity.this.logEvents(ApiConstants.TxnState.CANCELLED.toString());
            }
        }).setNegativeButton("No", null).create();
        this.dialog = alertDialog;
        // No dialog is shown on an activity that is already finishing.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    // Returns false when the order id and token match the last stored transaction.
    private boolean validateIntentDataWithPreviousTransactionData(HashMap<String, String> hashMap) {
        // If the order id or token is missing, the intent counts as a new transaction.
        if (hashMap == null || !hashMap.containsKey("orderId") || !hashMap.containsKey("tokenData")) {
            return true;
        }
        String orderId = hashMap.get("orderId");
        String tokenData = hashMap.get("tokenData");
        String lastOrderId = this.preferencesRepository.getPref("lastOrderID", "");
        // Example: a stored pair of "A" and "t1" with an incoming "A" and "t1" gives true ^ true,
        // which is false. An incoming "B" gives true ^ false, which is true.
        return true ^ (lastOrderId.equals(orderId) && this.preferencesRepository.getPref("lastTokenData", "").equals(tokenData));
    }
}
