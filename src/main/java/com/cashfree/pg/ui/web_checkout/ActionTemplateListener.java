/*
 * Decides from the template response whether a template is available, then loads the payment form
 * with the order details it was built with.
 */
package com.cashfree.pg.ui.web_checkout;

import com.cashfree.pg.data.remote.api.APISuccessListener;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The action template arrived: the OTP and customer-id UIs may be shown for this app when it
 * allows them. The payment form is loaded either way.
 */
public class ActionTemplateListener implements APISuccessListener {

    private final CFWebView webView;
    private final HashMap<String, String> orderDetails;

    public ActionTemplateListener(CFWebView webView, HashMap<String, String> orderDetails) {
        this.webView = webView;
        this.orderDetails = orderDetails;
    }

    @Override
    public void onSuccess(String response) {
        boolean available;
        try {
            // Only a JSON object whose status is exactly "OK" counts: "ok", a missing status, or a
            // body that is not JSON all give false.
            available = new JSONObject(response).optString("status").equals("OK");
        } catch (Exception e) {
            available = false;
        }
        CFWebView.setTemplateAvailable(webView, available);
        CFWebView.loadPaymentForm(webView, orderDetails);
    }
}
