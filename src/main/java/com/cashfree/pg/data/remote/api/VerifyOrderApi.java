/*
 * Posts a verify request for a transaction to the order/verify endpoint and hands the answer to
 * the listeners.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.ApiConstants;

import java.util.HashMap;

/**
 * Reads the transaction's status (txStatus) and details.
 */
public class VerifyOrderApi {
    public void verifyPayment(Context context, String stage, CreateOrderApi.OrderType orderType, HashMap<String, String> orderDetails, APISuccessListener successListener, APIErrorListener errorListener) {
        // Unlike the mark call, the stage comes in as an argument, and the order type is sent
        // along with the identifiers.
        new CheckoutApiRequest("VerifyOrderApi").post(context, ApiConstants.getBaseUrl(stage) + "api/v1/sdk/order/verify", TransactionParams.of(orderDetails, orderType), successListener, errorListener);
    }
}
