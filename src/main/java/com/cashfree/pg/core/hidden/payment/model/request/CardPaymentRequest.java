/*
 * Builds the card part of a payment request from a CFCard. The constructor copies the card fields
 * once. paymentObjectToJSON lays them out under snake_case keys, and toJSON, toMap and
 * getDescription all build on that one object: toJSON nests it under card, and toMap puts its
 * string form under the same key.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CardPaymentRequest extends PaymentRequestObject {
  private final String channel;
  private final String cardNumber;
  private final String cardHolderName;

  private final String cardExpiryMM;
  private final String cardExpiryYY;
  private final String cardCvv;


  /**
   * Values are read once here, so later changes to the CFCard are not seen by this request.
   */
  public CardPaymentRequest(CFCard card) {
    this.channel = card.getChannel();
    this.cardNumber = card.getCardNumber();
    this.cardHolderName = card.getCardHolderName();
    this.cardExpiryMM = card.getCardExpiryMonth();
    this.cardExpiryYY = card.getCardExpiryYear();
    this.cardCvv = card.getCardCvv();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("Card Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("Card Data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    // If a put throws JSONException, the keys added before it are kept, the rest are left out, and
    // the object is still returned.
    try {
      jsonObject.put("channel", channel);
      jsonObject.put("card_number", this.cardNumber);
      jsonObject.put("card_holder_name", this.cardHolderName);
      jsonObject.put("card_expiry_mm", this.cardExpiryMM);
      jsonObject.put("card_expiry_yy", this.cardExpiryYY);
      jsonObject.put("card_cvv", this.cardCvv);
    } catch (JSONException ex) {
    }

    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // Example: toJSON gives {"card": {"channel": ..., "card_number": ...}}, which
      // InitiatePaymentRequest places under payment_method.
      jsonObject.put("card", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The single map entry holds the card JSON as text, not as a nested map.
    objectMap.put("card", paymentObjectToJSON().toString());
    return objectMap;
  }
}
