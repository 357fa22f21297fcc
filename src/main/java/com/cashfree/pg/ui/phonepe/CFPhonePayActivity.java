/*
 * Runs a PhonePe payment by handing the order's redirect URL to the PhonePe app and then verifying
 * the outcome. onCreate checks that a suitable PhonePe build is installed, records its version
 * code in orderDetails and creates a PHONE_PE order. handleOrderCreationResponse receives the
 * create-order reply and launches PhonePe with request code 300. onActivityResult keeps PhonePe's
 * txnResult extra and sends any result other than OK or CANCELED straight to failure; otherwise it
 * switches to VERIFY and verifies the payment. isCancelResponse, set on a cancelled return,
 * decides how sendResponse passes the final result on.
 */
package com.cashfree.pg.ui.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cashfree.pg.R;
import com.cashfree.pg.data.remote.api.CreateOrderApi;
import com.cashfree.pg.ui.CFNonWebBaseActivity;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity used to process phone pay transactions
 */
public class CFPhonePayActivity extends CFNonWebBaseActivity {
    /**
     * Set only when PhonePe returns RESULT_CANCELED; it makes sendResponse use the base class path
     * instead of the logging path.
     */
    public boolean isCancelResponse = false;

    @Override
    public void handleOrderCreationResponse(JSONObject orderResponse) throws JSONException {
        if (orderResponse.getJSONObject("data") != null && orderResponse.getJSONObject("data").getJSONObject("data") != null
                && orderResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL") != null) {
            // The intent is pinned to the PhonePe package for the current stage, so no other app
            // that handles the URL can take it; request code 300 is the one onActivityResult
            // checks.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(orderResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL")));
            intent.setPackage(PhonePeUtil.getPhonePePackage(getStage()));
            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.REDIRECT_OUTSIDE_THE_APP, toString());
            startActivityForResult(intent, 300);
        } else {
            failureResponse("Unable to process payment.", false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 300) {
            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.REDIRECT_BACK_TO_APP, toString());
            // Both flags are cleared before branching, so every outcome, including the early
            // failure return, leaves no call or payment marked as in progress.
            unMarkAPICallInProgress();
            isPaymentInProgress = false;
            String errorMessage = "";
            Bundle bundle = null;

            if (data != null) {
                bundle = data.getExtras();
                if (bundle != null) {
                    // Bundle.getString returns null when txnResult is absent, which is why a null
                    // message is replaced below before it reaches failureResponse.
                    errorMessage = bundle.getString("txnResult");
                    orderDetails.put("phonePeResponse", bundle.getString("txnResult"));
                }
            }

            if (resultCode == Activity.RESULT_OK) {

                CLog.d(TAG, "Payment RESULT_OK");
                CLog.d(TAG, "Payment Data " + errorMessage);

            } else if (resultCode == Activity.RESULT_CANCELED) {

                CLog.d(TAG, "RESULT_CANCELED");
                isCancelResponse = true;

            } else {
                if (errorMessage == null) {
                    errorMessage = "Unable to process payment.";
                }
                failureResponse(errorMessage, false);
                return;
            }
            // The verify retries go on only in VERIFY, whichever of the two results came back.
            uiState = UIState.VERIFY;
            verifyPayment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        CFNonWebBaseActivity.setupUI(this, this.getOrientation());
        orderType = CreateOrderApi.OrderType.PHONE_PE;
        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.PHONEPE_OPENED, toString());
        // Skipped while a payment is marked in progress, so a payment already under way does not
        // get a second order.
        if (!isPaymentInProgress) {
            if (PhonePeUtil.doesPhonePeExist(this, getStage(), preferencesRepository)) {
               // doesPhonePeExist stores phonePeVersionCode in preferences only when it finds the
               // package, so it must run before this read.
               orderDetails.put("phonePeVersionCode", preferencesRepository.getPref("phonePeVersionCode",""));
                createOrder(orderType);
            } else
                failureResponse("Valid PhonePe app doesn't exist.", false);
        }
    }

    @Override
    public void sendResponse(Map<String, String> response) {
        // A cancelled PhonePe return goes through the base handling unchanged; every other
        // response has its txStatus logged and is passed to onCFResponseReceived.
        if (isCancelResponse)
            super.sendResponse(response);
        else {
            String txStatus = response.get("txStatus");
            logEvents(txStatus);
            CFNonWebBaseActivity.onCFResponseReceived(CFPhonePayActivity.this, response);
        }
    }
}
