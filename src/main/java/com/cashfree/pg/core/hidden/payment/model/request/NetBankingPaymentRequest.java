/*
 * Builds the net banking part of a payment request from a CFNetBanking. The constructor copies the
 * bank code and channel. paymentObjectToJSON puts them under channel and netbanking_bank_code.
 * toJSON nests that object under netbanking, toMap stores its string form under the same key, and
 * getDescription wraps it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetBankingPaymentRequest extends PaymentRequestObject {
  /**
   * Held as an int, so it is written as a JSON number rather than a string.
   */
  private final int bankCode;
  private final String channel;

  public NetBankingPaymentRequest(CFNetBanking cfNetBanking) {
    this.bankCode = cfNetBanking.getBankCode();
    this.channel = cfNetBanking.getChannel();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("Net Banking Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("Net Banking Data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    // If a put throws JSONException, any key already added stays and the object is still returned.
    try {
      jsonObject.put("channel", channel);
      jsonObject.put("netbanking_bank_code", this.bankCode);
    } catch (JSONException ex) {
    }

    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // Example: toJSON gives {"netbanking": {"channel": ..., "netbanking_bank_code": ...}}, which
      // becomes payment_method in the request.
      jsonObject.put("netbanking", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's single value is the net banking JSON as text.
    objectMap.put("netbanking", paymentObjectToJSON().toString());
    return objectMap;
  }
}
