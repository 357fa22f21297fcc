/* Stand-in for the outside payment-params helper library (com.payu.paymentparamhelper): only the members this project calls. */
package com.payu.paymentparamhelper;

import com.payu.paymentparamhelper.siparams.SIParams;

/** The fields of a payment as the gateway names them. */
public class PaymentParams {
    public String key, amount, productInfo, firstName, email, surl, furl, udf1, udf2, udf3, udf4, udf5, sodexoSourceId,
            phone, txnId, notifyURL, userCredentials, sdkPlatformData, cardBin, cardToken;
    public SIParams siParams;

    public String getKey() { return key; }
}
