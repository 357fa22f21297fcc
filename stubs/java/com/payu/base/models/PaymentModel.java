/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import java.util.ArrayList;

/** The option chosen for a payment and the screen state it needs next. */
public class PaymentModel {
    public PaymentOption paymentOption;
    public PaymentFlowState paymentFlowState;
    public ArrayList<PaymentOption> paymentOptionList;
}
