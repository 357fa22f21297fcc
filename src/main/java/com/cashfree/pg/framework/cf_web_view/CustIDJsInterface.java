/*
 * Forwards each net banking page call one-to-one to the CustIDInterface host, on the thread the
 * WebView calls from.
 */
package com.cashfree.pg.framework.cf_web_view;

import android.webkit.JavascriptInterface;

/**
 * The net banking pages' "NBBridge": a customer-id field appeared, its value changed, or the
 * payer logged in.
 */
public class CustIDJsInterface {

    private final CustIDInterface custID;

    public CustIDJsInterface(CustIDInterface custID) {
        this.custID = custID;
    }

    /**
     * No thread switch happens here, so the host must move any view changes to the UI thread
     * itself.
     */
    @JavascriptInterface
    public void showCustIdUI(String label) {
        custID.showCustIdUI(label);
    }

    @JavascriptInterface
    public void onCustIDValueChange(String value) {
        custID.onCustIDValueChange(value);
    }

    @JavascriptInterface
    public void loginTriggered() {
        custID.loginTriggered();
    }
}
