/*
 * Runs on the UI thread and calls showOTPFragment with the start and end values held by the
 * DelayedOtpRunnable that posted it.
 */
package com.cashfree.pg.ui.web_checkout;

public class ShowOtpRunnable implements Runnable {

    public final DelayedOtpRunnable delayed;

    public ShowOtpRunnable(DelayedOtpRunnable delayedOtpRunnable) {
        this.delayed = delayedOtpRunnable;
    }

    @Override
    public void run() {
        delayed.activity.showOTPFragment(delayed.start, delayed.end);
    }
}
