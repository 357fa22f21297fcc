/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcelable;
import java.util.ArrayList;

/** A group of options shown together (cards, net banking, wallets, UPI, EMI). */
public class PaymentMode extends ParcelledWhole {
    public PaymentType type;
    public String name;
    public ArrayList<PaymentOption> optionDetail;
    public boolean isOfferAvailable;

    public static final Parcelable.Creator<PaymentMode> CREATOR = new ParcelledWhole.Creator<>(PaymentMode[]::new);
}
