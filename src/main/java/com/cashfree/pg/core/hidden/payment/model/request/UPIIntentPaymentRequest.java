/*
 * Builds the UPI intent part of a payment request. The channel is always the name of
 * Constants.Channel.link, and it is the only field sent. paymentObjectToJSON holds that channel,
 * toJSON nests it under upi, toMap stores its string form under the same key, and getDescription
 * wraps it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;
import com.cashfree.pg.core.hidden.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UPIIntentPaymentRequest extends PaymentRequestObject {
  private final String channel;

  public UPIIntentPaymentRequest(CFUPI cfupi) {
    // name() yields "link", the channel value that sets this body apart from collect and qrcode
    // under the same upi key.
    this.channel = Constants.Channel.link.name();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPI Intent Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("UPI Data: ").append(paymentObjectToJSON())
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
      // Example: toJSON gives {"upi": {"channel": "link"}}, the payment_method the UPI intent
      // handler sends.
      jsonObject.put("upi", paymentObjectToJSON());
    } catch (JSONException ex) {
    }
    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's single value is {"channel":"link"} as text.
    objectMap.put("upi", paymentObjectToJSON().toString());
    return objectMap;
  }
}
