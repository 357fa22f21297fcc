/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcelable;
import java.util.ArrayList;

/** The option chosen for a payment and the screen state it needs next. */
public class PaymentModel extends ParcelledWhole {
    public PaymentOption paymentOption;
    public PaymentFlowState paymentFlowState;
    public ArrayList<PaymentOption> paymentOptionList;

    public void setPaymentOption(PaymentOption paymentOption) {
        this.paymentOption = paymentOption;
    }

    public void setPaymentFlowState(PaymentFlowState paymentFlowState) {
        this.paymentFlowState = paymentFlowState;
    }

    public static final Parcelable.Creator<PaymentModel> CREATOR = new ParcelledWhole.Creator<>(PaymentModel[]::new);
}
