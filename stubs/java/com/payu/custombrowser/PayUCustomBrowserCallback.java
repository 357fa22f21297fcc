/* Stand-in for the outside payment-page browser (com.payu.custombrowser): only the members this project calls. */
package com.payu.custombrowser;

import android.app.AlertDialog;
import android.webkit.WebView;

public interface PayUCustomBrowserCallback {
    /** The payer pressed back; a builder means a confirmation is to be shown, null that the page closes now. */
    void onBackButton(AlertDialog.Builder builder);
    void onBackApprove();
    void onPaymentTerminate();
    void onCBErrorReceived(int code, String message);
    void onPaymentFailure(String payuResponse, String merchantResponse);
    void onPaymentSuccess(String payuResponse, String merchantResponse);
    void setCBProperties(WebView webView, Bank bank);
}
