/*
 * Groups the option lists and the enabled modes, both read from the same config root at
 * construction.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import org.json.JSONObject;

public class PaymentSettings {
    private final PaymentModes paymentModes;
    private final EnabledModes enabledModes;

    public PaymentSettings(JSONObject root) {
        paymentModes = new PaymentModes(root);
        // The root must hold a paymentSettings object; PaymentModes above already relies on it.
        enabledModes = new EnabledModes(root.optJSONObject("paymentSettings").optJSONArray("enabledModes"));
    }

    public PaymentModes getPaymentModes() {
        return paymentModes;
    }

    public EnabledModes getEnabledModes() {
        return enabledModes;
    }
}
