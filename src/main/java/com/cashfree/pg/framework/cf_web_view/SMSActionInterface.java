/*
 * Host callbacks for the OTP helper: show it for a start and end value, or hide it.
 */
package com.cashfree.pg.framework.cf_web_view;

/**
 * The screen that shows and hides the OTP UI when a bank page asks for an OTP.
 */
public interface SMSActionInterface {
    void showOTPUI(int start, int end);

    void hideActionUI();
}
