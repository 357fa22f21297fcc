/*
 * Records each new page's URL on the CFWebView before hiding the activity's action UI, so an OTP
 * or customer-id prompt does not stay over the next page.
 */
package com.cashfree.pg.ui.web_checkout;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the checkout's pages: a new page drops the OTP or customer-id UI the last one asked
 * for.
 */
public class PaymentWebViewClient extends WebViewClient {

    private final CFWebView webView;
    private final CFPaymentActivity activity;

    public PaymentWebViewClient(CFWebView webView, CFPaymentActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Set before hideActionUI, so currentUrl already holds the new page while the UI is being
        // hidden.
        webView.currentUrl = url;
        activity.hideActionUI();
    }
}
