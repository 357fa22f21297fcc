package com.cashfree.pg.framework.cf_web_view;

import android.webkit.JavascriptInterface;

/**
 * The bank pages' "SMSBridge": an OTP field appeared, or the page no longer needs the OTP UI.
 */
public class SMSJSInterface {

    private final SMSActionInterface action;

    public SMSJSInterface(SMSActionInterface action) {
        this.action = action;
    }

    @JavascriptInterface
    public void showOTPUI(int start, int end) {
        action.showOTPUI(start, end);
    }

    @JavascriptInterface
    public void hideActionUI() {
        action.hideActionUI();
    }
}
