/*
 * Posts to the cancel endpoint under the stage's base URL, with the result delivered to the
 * listeners on the main thread.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.ApiConstants;

import java.util.HashMap;

/**
 * Cancels the transaction while the payer has not paid.
 */
public class CancelOrderApi {
    public void cancelOrder(Context context, String stage, CreateOrderApi.OrderType orderType, HashMap<String, String> orderDetails, APISuccessListener successListener, APIErrorListener errorListener) {
        // The form is built by TransactionParams.of from the stored details and the order type,
        // rather than sending the details whole as CreateOrderApi does.
        new CheckoutApiRequest("CancelOrderApi").post(context, ApiConstants.getBaseUrl(stage) + "api/v1/sdk/order/cancel", TransactionParams.of(orderDetails, orderType), successListener, errorListener);
    }
}
