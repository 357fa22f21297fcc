/*
 * Wraps a session, one payment-method body and a platform string into the request that starts a
 * payment. The type parameter fixes which PaymentRequestObject is carried. toJSON and toMap both
 * emit order_token from the session, the method's toJSON under payment_method, and the platform.
 * They add save_payment_method only when it was set true, and getDescription gives a text form of
 * the same parts.
 */
package com.cashfree.pg.core.hidden.payment.model.request;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitiatePaymentRequest<T extends PaymentRequestObject> implements IConversion,
        IDescription {
  private final CFSession cfSession;
  private final T paymentMethod;
  private final String platform;
  /**
   * False unless the four-argument constructor sets it; when false, the key is left out entirely
   * rather than sent as false.
   */
  private final boolean savePaymentMethod;

  public InitiatePaymentRequest(CFSession cfSession, T paymentMethod,
                                String platform) {
    this.cfSession = cfSession;
    this.paymentMethod = paymentMethod;
    this.platform = platform;
    // The three-argument form always leaves saving off.
    this.savePaymentMethod = false;
  }

  public InitiatePaymentRequest(CFSession cfSession,  T paymentMethod,
                                String platform, boolean savePaymentMethod) {
      this.cfSession = cfSession;
      this.paymentMethod = paymentMethod;
      this.platform = platform;
      this.savePaymentMethod = savePaymentMethod;
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("Payment Request Body")
            .append("\n")
            .append("------------")
            .append("\n")
            .append("Session : ").append(cfSession.getDescription())
            .append("\n")
            .append("Payment Method: ").append(paymentMethod.toJSON().toString())
            .append("\n")
            .append("Platform: ").append(platform)
            .append("\n")
            .append("------------");

    return sb.toString();
  }

  /**
   * Returns the environment of the session passed to the constructor.
   */
  public CFSession.Environment getEnvironment() {
    return cfSession.getCFEnvironment();
  }

  @Override
  public JSONObject toJSON() {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("order_token", cfSession.getToken());
      // In JSON form payment_method is a nested object, e.g. {"upi": {"channel": "link"}}; toMap
      // carries the same value as text.
      jsonObject.put("payment_method", paymentMethod.toJSON());
      jsonObject.put("platform", platform);
      // Only true adds the key, so requests that do not save the method keep their original shape.
      if(savePaymentMethod) {
        jsonObject.put("save_payment_method", true);
      }
    } catch (JSONException ex) {
    }

    return jsonObject;
  }

  @Override
  public Map<String, String> toMap() {
    final Map<String, String> objectMap = new HashMap<>();
    objectMap.put("order_token", cfSession.getToken());
    objectMap.put("payment_method", paymentMethod.toJSON().toString());
    objectMap.put("platform", platform);
    if(savePaymentMethod) {
      // Map values are strings, so the flag is sent as "true".
      objectMap.put("save_payment_method", String.valueOf(true));
    }
    return objectMap;
  }
}
