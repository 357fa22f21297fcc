/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import java.util.ArrayList;

/** One way to pay: a bank, wallet, UPI app, card or EMI plan. */
public class PaymentOption {
    public PaymentType paymentType;
    public Object otherParams;
    public String bankName = "";
    public ArrayList<PaymentOption> optionList;
    public Boolean isBankDown = false;
    public Double additionalCharge;
}
