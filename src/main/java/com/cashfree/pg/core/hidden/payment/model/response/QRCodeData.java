/*
 * Pulls the QR code from data.payload.qrcode, the value CFQRCodePaymentHandler passes to the QR
 * callback.
 */
package com.cashfree.pg.core.hidden.payment.model.response;

import org.json.JSONObject;

/**
 * The QR code to scan, a Base64 PNG.
 */
public final class QRCodeData implements PaymentResponse.Data {
    private String qrCode;

    @Override
    public void fromJSON(JSONObject data) {
        JSONObject payload = data.optJSONObject("payload");
        // Null when either payload or qrcode is missing.
        qrCode = payload == null ? null : payload.optString("qrcode", null);
    }

    public String getQrCode() {
        return qrCode;
    }
}
