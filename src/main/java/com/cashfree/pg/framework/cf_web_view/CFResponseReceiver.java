/*
 * Callback that the checkout page bridge reports to: the flattened result map, and whether the
 * cancel button is enabled.
 */
package com.cashfree.pg.framework.cf_web_view;

import java.util.Map;

/**
 * The screen that takes the checkout page's result and its cancel-button setting.
 */
public interface CFResponseReceiver {
    void onCFResponseReceived(Map<String, String> response);

    void enableDisableCancelButton(Boolean flag);
}
