/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.Serializable;
import java.util.ArrayList;

/** A group of options shown together (cards, net banking, wallets, UPI, EMI). */
public class PaymentMode implements Parcelable, Serializable {
    public PaymentType type;
    public String name;
    public ArrayList<PaymentOption> optionDetail;
    public boolean isOfferAvailable;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<PaymentMode> CREATOR = new Creator<PaymentMode>() {
        public PaymentMode createFromParcel(Parcel in) {
            return (PaymentMode) in.readSerializable();
        }

        public PaymentMode[] newArray(int size) {
            return new PaymentMode[size];
        }
    };
}
