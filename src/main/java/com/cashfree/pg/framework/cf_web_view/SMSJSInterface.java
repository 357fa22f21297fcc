/*
 * Forwards OTP bridge calls from bank pages to the SMSActionInterface host.
 */
package com.cashfree.pg.framework.cf_web_view;

import android.os.Handler;
import android.os.Looper;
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
        // Unlike hideActionUI, this call reaches the host on the bridge thread, so the host moves
        // to the UI thread itself.
        action.showOTPUI(start, end);
    }

    /** The WebView calls this on its own thread; the screen hides its views on the UI thread. */
    @JavascriptInterface
    public void hideActionUI() {
        new Handler(Looper.getMainLooper()).post(action::hideActionUI);
    }
}
