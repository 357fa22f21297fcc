/*
 * Builds the wallet part of a payment request from a CFWallet. The constructor copies channel,
 * provider and phone. paymentObjectToJSON lays them out under those key names. toJSON nests that
 * object under app rather than under a wallet key, toMap stores its string form under the same
 * key, and getDescription wraps it in a labelled text block.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletPaymentRequest extends PaymentRequestObject {
  private final String channel;
  private final String provider;
  private final String phone;


  /**
   * Values are read once here, so later changes to the CFWallet are not seen.
   */
  public WalletPaymentRequest(CFWallet cfWallet) {
    this.channel = cfWallet.getChannel();
    this.provider = cfWallet.getProvider();
    this.phone = cfWallet.getPhone();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("Wallet Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("Wallet Data: ").append(paymentObjectToJSON())
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  @Override
  public JSONObject paymentObjectToJSON() {
    final JSONObject jsonObject = new JSONObject();
    // If a put throws JSONException, earlier keys stay, later ones are left out, and the object is
    // still returned.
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
      // Example: toJSON gives {"app": {"channel": ..., "provider": ..., "phone": ...}}, sent as
      // payment_method by the wallet handler.
      jsonObject.put("app", paymentObjectToJSON());
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    // The map uses the same app key as toJSON, with the wallet JSON as text.
    objectMap.put("app", paymentObjectToJSON().toString());
    return objectMap;
  }
}
