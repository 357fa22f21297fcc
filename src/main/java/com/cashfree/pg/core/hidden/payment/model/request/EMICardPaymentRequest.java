/*
 * Builds the EMI card part of a payment request from a CFEMICard. The fields are those of a plain
 * card plus bank name and tenure, copied once in the constructor. paymentObjectToJSON lays them
 * out under snake_case keys. toJSON nests that object under emi, toMap stores its string form
 * under the same key, and getDescription embeds it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EMICardPaymentRequest extends PaymentRequestObject {
  private final String channel;
  private final String cardNumber;
  private final String cardHolderName;

  private final String cardExpiryMM;
  private final String cardExpiryYY;
  private final String cardCvv;
  private final String cardBankName;
  private final int emiTenure;


  /**
   * Values are read once here, so later changes to the CFEMICard are not reflected.
   */
  public EMICardPaymentRequest(CFEMICard cfEMICard) {
    this.channel = cfEMICard.getChannel();
    this.cardNumber = cfEMICard.getCardNumber();
    this.cardHolderName = cfEMICard.getCardHolderName();
    this.cardExpiryMM = cfEMICard.getCardExpiryMonth();
    this.cardExpiryYY = cfEMICard.getCardExpiryYear();
    this.cardCvv = cfEMICard.getCardCvv();
    this.cardBankName = cfEMICard.getCardBankName();
    this.emiTenure = cfEMICard.getEmiTenure();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("EMI Card Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("EMI Card Data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    // If a put throws JSONException, the keys added before it stay and the rest are left out; the
    // object is returned regardless.
    try {
      jsonObject.put("channel", channel);
      jsonObject.put("card_number", this.cardNumber);
      jsonObject.put("card_holder_name", this.cardHolderName);
      jsonObject.put("card_expiry_mm", this.cardExpiryMM);
      jsonObject.put("card_expiry_yy", this.cardExpiryYY);
      jsonObject.put("card_cvv", this.cardCvv);
      jsonObject.put("card_bank_name", this.cardBankName);
      // emi_tenure is put as an int, so it serialises as a JSON number, while the other fields are
      // strings.
      jsonObject.put("emi_tenure", this.emiTenure);
    } catch (JSONException ex) {
    }

    return jsonObject;
  }


  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // Example: toJSON gives {"emi": {"channel": ..., "emi_tenure": ...}}, the value
      // InitiatePaymentRequest sends as payment_method.
      jsonObject.put("emi", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map's one value is the EMI JSON as text, so the tenure appears there inside a string.
    objectMap.put("emi", paymentObjectToJSON().toString());
    return objectMap;
  }
}
