/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcelable;
import java.util.ArrayList;

/** One way to pay: a bank, wallet, UPI app, card or EMI plan; parcelled whole, as it is Serializable. */
public class PaymentOption extends ParcelledWhole {
    public PaymentType paymentType;
    public Object otherParams;
    public String bankName = "";
    public ArrayList<PaymentOption> optionList;
    public Boolean isBankDown = false;
    public Double additionalCharge;

    public static final Parcelable.Creator<PaymentOption> CREATOR = new ParcelledWhole.Creator<>(PaymentOption[]::new);
}
