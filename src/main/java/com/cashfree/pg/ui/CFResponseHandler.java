/*
 * Builds the pending and cancelled results for a web checkout and passes them, like any other
 * result, to the shared result method of CFNonWebBaseActivity. Each result starts from the order
 * id stored in the SDK preferences.
 */
package com.cashfree.pg.ui;

import android.app.Activity;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CFResponseGenerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers the merchant app of a web checkout the same way as the other screens
 * (CFNonWebBaseActivity.onCFResponseReceived): RESULT_OK with type=CashFreeResponse and the
 * response fields.
 */
public class CFResponseHandler {

    public void sendPendingResponse(Activity activity, String message) {
        Map<String, String> response = withOrderId();
        response.put("txStatus", ApiConstants.TxnState.PENDING.name());
        // A null message is still put, as a txMsg key with a null value.
        response.put("txMsg", message);
        onCFResponseReceived(activity, response);
    }

    public void sendCancelledResponse(Activity activity) {
        Map<String, String> response = withOrderId();
        // A cancelled result carries no txMsg.
        response.put("txStatus", ApiConstants.TxnState.CANCELLED.name());
        onCFResponseReceived(activity, response);
    }

    public void onCFResponseReceived(Activity activity, Map<String, String> response) {
        CFNonWebBaseActivity.onCFResponseReceived(activity, response);
    }

    private static Map<String, String> withOrderId() {
        Map<String, String> response = new HashMap<>();
        String orderId = CFResponseGenerator.getOrderId(new SDKPreferencesRepository());
        // When no order id is stored, the result simply has no orderId key.
        if (orderId != null) {
            response.put("orderId", orderId);
        }
        return response;
    }
}
