/*
 * Builds the request parameters that the order APIs share: the transaction identifiers copied from
 * the order details, plus the order type when one is given.
 */
package com.cashfree.pg.data.remote.api;

import java.util.HashMap;

/**
 * What identifies a created transaction to the order APIs.
 */
final class TransactionParams {

    private TransactionParams() {
    }

    static HashMap<String, String> of(HashMap<String, String> orderDetails, CreateOrderApi.OrderType orderType) {
        HashMap<String, String> params = new HashMap<>();
        for (String key : new String[]{"appId", "orderId", "transactionId", "token"}) {
            // Missing or null identifiers are left out rather than sent as null; details holding
            // only appId and orderId give a map of just those two keys.
            if (orderDetails.get(key) != null) {
                params.put(key, orderDetails.get(key));
            }
        }
        // The mark call passes null here, so its request has no orderType key.
        if (orderType != null) {
            params.put("orderType", orderType.name());
        }
        return params;
    }
}
