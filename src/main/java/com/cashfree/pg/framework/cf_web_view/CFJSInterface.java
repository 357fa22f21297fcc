/*
 * Bridges the checkout page's JavaScript to the screen. The page's JSON result is flattened into a
 * string map and passed to the receiver, and cancel-button toggles are forwarded unchanged.
 */
package com.cashfree.pg.framework.cf_web_view;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The checkout page's "PaymentJSInterface": the page hands the transaction's result as a JSON
 * object, each value as text.
 */
public class CFJSInterface {

    private final CFResponseReceiver receiver;

    public CFJSInterface(CFResponseReceiver receiver) {
        this.receiver = receiver;
    }

    @JavascriptInterface
    public void onResponse(String response) throws JSONException {
        // Text that is not a JSON object throws JSONException, and the receiver is then not
        // called.
        JSONObject json = new JSONObject(response);
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested objects and arrays become their JSON text, and numbers and booleans their
            // string form, so 1 becomes "1".
            map.put(key, json.get(key).toString());
        }
        receiver.onCFResponseReceived(map);
    }

    @JavascriptInterface
    public void enableDisableCancelButton(boolean flag) {
        receiver.enableDisableCancelButton(flag);
    }
}
