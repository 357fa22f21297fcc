/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.*;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashMap;

/** The merchant side of a checkout: hashes, progress, errors and the result of a payment. */
public interface BaseTransactionListener {
    void showProgressDialog(boolean show);
    void onError(ErrorResponse errorResponse);
    /** map holds hashString and hashName (and postSalt); answer listener.onHashGenerated({hashName: hash}). */
    void generateHash(HashMap<String, String> map, HashGenerationListener listener);
    default void loadNextState(PaymentModel paymentModel) {}
    default void setWebViewProperties(WebView webView, Object bank) {}
    default void loadRetryPaymentOption(ArrayList<PaymentMode> paymentModes, ArrayList<PaymentMode> otherOptions) {}
    default void onPaymentSuccess(Object response) {}
    default void onPaymentFailure(Object response) {}
    default void onPaymentCancel() {}
}
