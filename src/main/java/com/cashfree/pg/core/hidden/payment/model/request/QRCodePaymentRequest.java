/*
 * Builds the QR code part of a payment request. It takes no input: the channel is always the name
 * of Constants.Channel.qrcode. paymentObjectToJSON holds only that channel, toJSON nests it under
 * upi, toMap stores its string form under the same key, and getDescription wraps it in a labelled
 * text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.hidden.base.PaymentRequestObject;
import com.cashfree.pg.core.hidden.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class QRCodePaymentRequest extends PaymentRequestObject {
  private final String channel;

  public QRCodePaymentRequest() {
    // name() of an enum constant is its declared name, so the channel is the string "qrcode".
    this.channel = Constants.Channel.qrcode.name();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("QR Code Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("QR data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("channel", channel);
    } catch (JSONException ex) {
    }

    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // QR code requests use the upi key, the same one the UPI collect and intent bodies use; only
      // the channel value, qrcode, tells them apart.
      jsonObject.put("upi", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's single value is {"channel":"qrcode"} as text.
    objectMap.put("upi", paymentObjectToJSON().toString());
    return objectMap;
  }
}
