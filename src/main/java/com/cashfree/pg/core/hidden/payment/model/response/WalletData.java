/*
 * Reads the wallet page link from the url field of a payment answer's data, null when missing.
 */
package com.cashfree.pg.core.hidden.payment.model.response;

import org.json.JSONObject;

/**
 * The wallet's page where the payer authorises the payment.
 */
public final class WalletData implements PaymentResponse.Data {
    private String paymentLink;

    @Override
    public void fromJSON(JSONObject data) {
        paymentLink = data.optString("url", null);
    }

    public String getPaymentLink() {
        return paymentLink;
    }
}
