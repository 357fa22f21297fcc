/*
 * Carries the activity and the OTP start and end values through the delayed post in showOTPUI.
 * When run, it hands them to ShowOtpRunnable on the UI thread.
 */
package com.cashfree.pg.ui.web_checkout;

public class DelayedOtpRunnable implements Runnable {

    public final CFPaymentActivity activity;
    public final int start;
    public final int end;

    public DelayedOtpRunnable(CFPaymentActivity activity, int start, int end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new ShowOtpRunnable(this));
    }
}
