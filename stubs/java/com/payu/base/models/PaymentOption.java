/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.Serializable;
import java.util.ArrayList;

/** One way to pay: a bank, wallet, UPI app, card or EMI plan; parcelled whole, as it is Serializable. */
public class PaymentOption implements Parcelable, Serializable {
    public PaymentType paymentType;
    public Object otherParams;
    public String bankName = "";
    public ArrayList<PaymentOption> optionList;
    public Boolean isBankDown = false;
    public Double additionalCharge;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<PaymentOption> CREATOR = new Creator<PaymentOption>() {
        public PaymentOption createFromParcel(Parcel in) {
            return (PaymentOption) in.readSerializable();
        }

        public PaymentOption[] newArray(int size) {
            return new PaymentOption[size];
        }
    };
}
