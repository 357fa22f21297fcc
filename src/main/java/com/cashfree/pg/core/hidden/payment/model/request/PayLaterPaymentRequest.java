/*
 * Builds the pay-later part of a payment request from a CFPayLater. The constructor copies
 * channel, provider and phone. paymentObjectToJSON lays them out under those key names, toJSON
 * nests that object under paylater, toMap stores its string form under the same key, and
 * getDescription embeds it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayLaterPaymentRequest extends PaymentRequestObject {
  private final String channel;
  private final String provider;
  private final String phone;


  /**
   * Values are read once here, so later changes to the CFPayLater are not seen.
   */
  public PayLaterPaymentRequest(CFPayLater cfPayLater) {
    this.channel = cfPayLater.getChannel();
    this.provider = cfPayLater.getProvider();
    this.phone = cfPayLater.getPhone();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("PayLater Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("PayLater Data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    // If a put throws JSONException, earlier keys stay, later ones are left out, and the object is
    // returned either way.
    try {
      jsonObject.put("channel", channel);
      jsonObject.put("provider", this.provider);
      jsonObject.put("phone", this.phone);
    } catch (JSONException ex) {
    }

    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // Example: toJSON gives {"paylater": {"channel": ..., "provider": ..., "phone": ...}}, sent
      // as payment_method.
      jsonObject.put("paylater", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's single value is the pay-later JSON as text.
    objectMap.put("paylater", paymentObjectToJSON().toString());
    return objectMap;
  }
}
