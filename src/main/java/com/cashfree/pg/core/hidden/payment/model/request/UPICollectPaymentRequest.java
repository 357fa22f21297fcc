/*
 * Builds the UPI collect part of a payment request from a CFUPI. The channel is always the name of
 * Constants.Channel.collect, and the UPI ID is copied from the input. paymentObjectToJSON puts
 * both under channel and upi_id. toJSON nests that object under upi, toMap stores its string form
 * under the same key, and getDescription wraps it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;
import com.cashfree.pg.core.hidden.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UPICollectPaymentRequest extends PaymentRequestObject {
  private final String channel;
  private final String upiID;


  public UPICollectPaymentRequest(CFUPI cfupi) {
    // The enum constant's name() gives the string "collect", which sets this body apart from the
    // other bodies sent under upi.
    this.channel = Constants.Channel.collect.name();
    this.upiID = cfupi.getUpiID();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPI Collect Body")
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
    // If putting upi_id throws JSONException, the channel stays and the object is still returned.
    try {
      jsonObject.put("channel", channel);
      jsonObject.put("upi_id", this.upiID);
    } catch (JSONException ex) {
    }
    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // Example: toJSON gives {"upi": {"channel": "collect", "upi_id": ...}}, sent as
      // payment_method.
      jsonObject.put("upi", paymentObjectToJSON());
    } catch (JSONException ex) {
    }
    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's single value is the collect JSON as text.
    objectMap.put("upi", paymentObjectToJSON().toString());
    return objectMap;
  }
}
