/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.Serializable;
import java.util.ArrayList;

/** The option chosen for a payment and the screen state it needs next. */
public class PaymentModel implements Parcelable, Serializable {
    public PaymentOption paymentOption;
    public PaymentFlowState paymentFlowState;
    public ArrayList<PaymentOption> paymentOptionList;

    public void setPaymentOption(PaymentOption paymentOption) {
        this.paymentOption = paymentOption;
    }

    public void setPaymentFlowState(PaymentFlowState paymentFlowState) {
        this.paymentFlowState = paymentFlowState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<PaymentModel> CREATOR = new Creator<PaymentModel>() {
        public PaymentModel createFromParcel(Parcel in) {
            return (PaymentModel) in.readSerializable();
        }

        public PaymentModel[] newArray(int size) {
            return new PaymentModel[size];
        }
    };
}
