/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.PaymentOption;
import java.util.ArrayList;

public interface OnEmiDetailsListener {
    void emiDetailsReceived(ArrayList<PaymentOption> emiList);
    void showProgressDialog(boolean show);
}
