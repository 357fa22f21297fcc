/*
 * Builds fixed JSON failure payloads for an expired order and for an order id mismatch, both with
 * status FAILED and type request_failed.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.core.api.state.TxnState;

import org.json.JSONException;
import org.json.JSONObject;

public class CFUtil {

    public static JSONObject getExpiredResponse() {
        JSONObject obj = new JSONObject();
        try {
            // Every key and value here is a non-null string, and each call returns a fresh object
            // that the caller may change without affecting later calls.
            obj.put("status", TxnState.FAILED.name());
            obj.put("message", "order is no longer active");
            obj.put("code", "order_expired");
            obj.put("type", "request_failed");
        } catch (JSONException ignored) {
        }
        return obj;
    }

    public static JSONObject getOrderIDMismatch() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", TxnState.FAILED.name());
            obj.put("message", "order id does not match with the order id sent in the request");
            obj.put("code", "order_id_mismatch");
            obj.put("type", "request_failed");
        } catch (JSONException ignored) {
        }
        return obj;
    }
}
