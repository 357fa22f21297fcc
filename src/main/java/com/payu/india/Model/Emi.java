/*
 * All values are text; additionalCharge starts as "0", so an unset charge reads as zero.
 */
package com.payu.india.Model;

/** One EMI plan: a bank, its card kind (cc, dc, cardless), the tenure and what it costs. */
public class Emi {
    public String bankCode, bankName, bankShortName, emiType, tenure, interestRate, emiAmount, emiInterestPaid;
    public String additionalCharge = "0";
}
