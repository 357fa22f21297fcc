/*
 * additionalCharge starts as "0" and isBankDown as false, so unset entries read as free and up.
 */
package com.payu.india.Model;

/** A bank, wallet or card kind offered for this merchant, its extra charge and whether it is down. */
public class PaymentDetails {
    public String bankCode, bankName;
    public String additionalCharge = "0";
    public boolean isBankDown;
}
