/*
 * Reads two values from a payment answer's data: the link from payload.default and the page
 * address from url, each null when missing.
 */
package com.cashfree.pg.core.hidden.payment.model.response;

import org.json.JSONObject;

/**
 * The upi:// link that opens a UPI app, and the web page that stands for the app where none is
 * opened.
 */
public final class UPIIntentData implements PaymentResponse.Data {
    private String uri;
    private String url;

    @Override
    public void fromJSON(JSONObject data) {
        JSONObject payload = data.optJSONObject("payload");
        uri = payload == null ? null : payload.optString("default", null);
        // Read independently of payload, so a missing payload leaves uri null while url can still
        // be set.
        url = data.optString("url", null);
    }

    public String getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }
}
