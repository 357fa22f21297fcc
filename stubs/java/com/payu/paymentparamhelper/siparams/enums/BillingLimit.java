/* Stand-in for the outside payment-params helper library (com.payu.paymentparamhelper): only the members this project calls. */
package com.payu.paymentparamhelper.siparams.enums;

public enum BillingLimit { ON, BEFORE, AFTER }
