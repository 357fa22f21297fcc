/*
 * Host callbacks that the NBBridge forwards to: show the helper with a label, follow the entered
 * value, and react to login.
 */
package com.cashfree.pg.framework.cf_web_view;

/**
 * The screen that shows the saved-customer-id UI for a net banking login page.
 */
public interface CustIDInterface {
    void showCustIdUI(String label);

    void onCustIDValueChange(String value);

    void loginTriggered();
}
