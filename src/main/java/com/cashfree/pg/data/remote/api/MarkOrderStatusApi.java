/*
 * Posts the simulator's paid-or-failed mark for a created transaction to the stage's base URL. It
 * reuses the shared transaction identifiers, adds the status, and hands the answer to the
 * listeners.
 */
package com.cashfree.pg.data.remote.api;

import com.cashfree.pg.utils.ApiConstants;

import java.util.HashMap;

/**
 * The UPI test simulator's decision: marks the transaction paid (status 1) or failed (0). The
 * answer's status is "OK" for a paid transaction and "ERROR" for a failed one.
 */
public class MarkOrderStatusApi {
    public void markOrderSuccess(HashMap<String, String> orderDetails, int status, APISuccessListener successListener, APIErrorListener errorListener) {
        // No order type is passed, so the params carry only the identifiers that orderDetails
        // holds.
        HashMap<String, String> params = TransactionParams.of(orderDetails, null);
        params.put("status", String.valueOf(status));
        // The stage is read from orderDetails itself, and the context argument is null.
        new CheckoutApiRequest("MarkOrderStatusApi").post(null, ApiConstants.getBaseUrl(orderDetails.get("stage")) + "api/v1/sdk/simulator/mark", params, successListener, errorListener);
    }
}
