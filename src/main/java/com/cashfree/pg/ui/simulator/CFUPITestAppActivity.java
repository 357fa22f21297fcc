/*
 * Simulates a UPI app for test mode: it shows the order amount and chosen app, and two buttons ask
 * the server to mark the order as success or failure. markOrder records which outcome was
 * requested in markStatus, shows a progress dialog and calls MarkOrderStatusApi; the two listener
 * fields then read markStatus to pick the event they log. A reply with status OK or ERROR is
 * turned into a Bundle of string extras and returned with RESULT_OK, while a parse error or an API
 * error ends in failureResponse. Back returns RESULT_CANCELED with no data, which
 * CFUPITestActivity handles under request code 101.
 */
package com.cashfree.pg.ui.simulator;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.cashfree.pg.R;
import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.api.MarkOrderStatusApi;
import com.cashfree.pg.ui.CFNonWebBaseActivity;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CLog;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// Simulated UPI app that lets the tester mark the order as success or failure
public class CFUPITestAppActivity extends CFNonWebBaseActivity {
    /**
     * Default shown when orderDetails has no orderAmount; getAmount overwrites it otherwise.
     */
    private String amount = "1.00";
    private int markStatus;

    /**
     * These values are passed to markOrderSuccess as the requested status.
     */
    private final int STATUS_SUCCESS = 1;
    private final int STATUS_FAILURE = 0;

    public APISuccessListener markOrderResponseListener = new APISuccessListener() {
        @Override
        public void onSuccess(String response) {
            CLog.d(TAG, "Mark Order Status Response: " + response);
            unMarkAPICallInProgress();
            progress.dismiss();
            try {
                JSONObject jsonObj = new JSONObject(response);
                // ERROR here means the mark-as-failure request went through, so it too returns
                // RESULT_OK; a missing status key throws JSONException into the catch below.
                if (jsonObj.get("status").equals("ERROR")) {
                    CLog.d(TAG, "Mark Order Status as failure successfull");
                    paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_FAILURE_ORDER_SUCCESS, toString());
                    returnResponse(jsonObj);
                }
                if (jsonObj.get("status").equals("OK")) {
                    CLog.d(TAG, "Mark Order Status as success successfull");
                    paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_SUCCESS_ORDER_SUCCESS, toString());
                    returnResponse(jsonObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
              // markStatus was set in markOrder before the request, so it tells which button led
              // to this failure.
              if(markStatus == STATUS_SUCCESS)
                    paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_SUCCESS_ORDER_FAILURE,toString(), Collections.singletonMap("failure_message",e.getMessage()));
              else
                    paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_FAILURE_ORDER_FAILURE,toString(), Collections.singletonMap("failure_message",e.getMessage()));
                failureResponse("Unable to process this request", false);
            }
        }
    };

    public APIErrorListener errorListener = new APIErrorListener() {
        @Override
        public void onError(String message) {
            progress.dismiss();
            unMarkAPICallInProgress();
            if(markStatus == STATUS_SUCCESS)
                paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_SUCCESS_ORDER_FAILURE,toString(), Collections.singletonMap("failure_message",message));
            else
                paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_FAILURE_ORDER_FAILURE,toString(), Collections.singletonMap("failure_message",message));
            failureResponse("Unable to process this request", false);
        }
    };

    /**
     * Example: with orderCurrency absent and orderAmount "250" the text is "Amount: INR 250"; with
     * neither key it is "Amount: INR 1.00".
     */
    private String getAmount() {
        String amountCurrency = "INR";
        if (orderDetails.containsKey("orderCurrency"))
            amountCurrency = orderDetails.get("orderCurrency");
        if (orderDetails.containsKey("orderAmount"))
            amount = orderDetails.get("orderAmount");
        return String.format("Amount: %s %s", amountCurrency, amount);
    }

    private String getPaymentMode() {
        // Falls back to "UPI" when CFUPITestActivity stored no app label.
        String paymentAPP = "UPI";
        if (orderDetails.containsKey("testUPIPaymentMode"))
            paymentAPP = orderDetails.get("testUPIPaymentMode");
        return String.format("Payment App: %s", paymentAPP);
    }

    private Bundle jsonToBundle(JSONObject jsonObject) throws JSONException {
        Iterator<String> keysItr = jsonObject.keys();
        Bundle extras = new Bundle();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            // getString turns any non-null value into its string form, so numbers and booleans
            // arrive as strings; for {"status":"OK"} the bundle holds status "OK".
            extras.putString(key, jsonObject.getString(key));
        }

        return extras;
    }

    private void markOrder(int status) {
        // Stored first because the listeners read it when the reply arrives.
        markStatus = status;
        if (markStatus == STATUS_SUCCESS)
            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_SUCCESS_ORDER_REQUEST,toString());
        else
            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SIMULATOR_FAILURE_ORDER_REQUEST,toString());

        showProgress("Verifying Payment", "Please wait...");
        // Paired with unMarkAPICallInProgress in both listeners.
        markAPICallInProgress();
        MarkOrderStatusApi markOrderStatusApi = new MarkOrderStatusApi();
        markOrderStatusApi.markOrderSuccess(orderDetails, status,
                markOrderResponseListener, errorListener);
    }


    private void returnResponse(JSONObject response) throws JSONException {
        Bundle orderResponse = jsonToBundle(response);
        Intent responseIntent = new Intent();
        responseIntent.putExtras(orderResponse);
        // CFUPITestActivity sees this non-cancelled result and passes the extras on to its own
        // caller.
        setResult(RESULT_OK, responseIntent);
        finish();
        AnalyticsUtil.stopCapturing();
    }

    private void sendFailureResponse() {
        markOrder(STATUS_FAILURE);
    }

    private void sendSuccessResponse() {
        markOrder(STATUS_SUCCESS);
    }

    private void setUpUI() {
        TextView amountTxt = findViewById(R.id.amount);
        TextView paymentApp = findViewById(R.id.payment_mode);
        AppCompatButton btnSuccess = findViewById(R.id.btn_success);
        AppCompatButton btnFailure = findViewById(R.id.btn_failure);
        String amountText = getAmount();
        String paymentModeText = getPaymentMode();
        amountTxt.setText(amountText);
        paymentApp.setText(paymentModeText);
        btnSuccess.setOnClickListener(v -> sendSuccessResponse());
        btnFailure.setOnClickListener(v -> sendFailureResponse());
    }

    @Override
    public void getExtras() {
        getExtras(true);
    }

    @Override
    public void onBackPressed() {
            // The parent reads a RESULT_CANCELED return as a cancel and moves to its CANCEL state.
            setResult(RESULT_CANCELED);
            finish();
            AnalyticsUtil.stopCapturing();
    }

    @Override
    public void handleOrderCreationResponse(JSONObject orderResponse) {
        // No order creation logic for Upi Test activity.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cf_upi_simulator);
        // setUpUI needs the layout set just before it, since it looks up the views by id.
        setUpUI();
    }
}
