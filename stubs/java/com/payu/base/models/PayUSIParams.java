/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** A standing instruction (recurring payment) mandate. */
public class PayUSIParams {
    public boolean isFreeTrial;
    public String billingAmount, billingCurrency, paymentStartDate, paymentEndDate, remarks;
    public PayUBillingCycle billingCycle;
    public Integer billingInterval;
    public PayuBillingLimit billingLimit;
    public PayuBillingRule billingRule;
    /** The card the mandate is set up on: its type (CC, DC) and scheme. */
    public String ccCategory, ccCardType;
}
