/* Stand-in for the outside payment-params helper library (com.payu.paymentparamhelper): only the members this project calls. */
package com.payu.paymentparamhelper.siparams;

import com.payu.paymentparamhelper.siparams.enums.*;

public class SIParamsDetails {
    public String billingAmount, billingCurrency, paymentStartDate, paymentEndDate, remarks;
    public BillingCycle billingCycle;
    public Integer billingInterval;
    public BillingLimit billingLimit;
    public BillingRule billingRule;
}
