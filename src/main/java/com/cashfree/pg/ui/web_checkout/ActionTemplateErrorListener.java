/*
 * Handles a failed action template request by logging it, marking the template unavailable on the
 * web view and loading the payment form anyway, so the payment continues.
 */
package com.cashfree.pg.ui.web_checkout;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.utils.CLog;

import java.util.HashMap;

/**
 * No action template: the payment form is loaded without the OTP and customer-id UIs.
 */
public class ActionTemplateErrorListener implements APIErrorListener {

    private final CFWebView webView;
    private final HashMap<String, String> orderDetails;

    public ActionTemplateErrorListener(CFWebView webView, HashMap<String, String> orderDetails) {
        this.webView = webView;
        this.orderDetails = orderDetails;
    }

    @Override
    public void onError(String message) {
        CLog.d("ActionTemplate", "No action template: " + message);
        // The flag is set before the load, so the form loads already knowing there is no template.
        CFWebView.setTemplateAvailable(webView, false);
        CFWebView.loadPaymentForm(webView, orderDetails);
    }
}
