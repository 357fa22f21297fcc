/*
 * Reads the authentication page address from the url field of a payment answer's data.
 */
package com.cashfree.pg.core.hidden.payment.model.response;

import org.json.JSONObject;

/**
 * The bank or provider page where the payer authenticates a card, net banking or pay later
 * payment.
 */
public final class AuthenticationData implements PaymentResponse.Data {
    private String url;

    @Override
    public void fromJSON(JSONObject data) {
        // Null rather than an empty string when the key is missing.
        url = data.optString("url", null);
    }

    public String getUrl() {
        return url;
    }
}
