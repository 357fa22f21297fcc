/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import java.util.HashMap;

/** What the merchant pays for and who pays. */
public class PayUPaymentParams {
    public String key, amount, productInfo, firstName, email, surl, furl, transactionId, phone, userCredential, splitPaymentDetails;
    public boolean isProduction;
    public HashMap<String, Object> additionalParams;
    public PayUSIParams payUSIParams;
}
