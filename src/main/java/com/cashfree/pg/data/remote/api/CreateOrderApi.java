/*
 * Posts a copy of the order details with orderType added as the enum's name to the create endpoint
 * under the stage's base URL. Success and failure arrive on the main thread.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.ApiConstants;

import java.util.HashMap;

/**
 * Starts a transaction of the stored order by UPI or PhonePe. The answer carries its
 * transactionId and jwtToken, and the link the payer's app opens.
 */
public class CreateOrderApi {

    public enum OrderType {
        UPI,
        PHONE_PE
    }

    public void createOrder(Context context, String stage, OrderType orderType, HashMap<String, String> orderDetails, APISuccessListener successListener, APIErrorListener errorListener) {
        // Copied so the added orderType field never enters the caller's map.
        HashMap<String, String> params = new HashMap<>(orderDetails);
        params.put("orderType", orderType.name());
        new CheckoutApiRequest("CreateOrderApi").post(context, ApiConstants.getBaseUrl(stage) + "api/v1/sdk/order/create", params, successListener, errorListener);
    }
}
