/*
 * Gives one shared entry point that hands availability checks and payment requests to a new
 * PaymentDispatcher on each call. Before a payment is dispatched, the chosen payment type is
 * written into the shared PaymentSettings singleton.
 */
package com.payu.gpay;

import android.app.Activity;
import android.view.View;

import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.utils.PaymentSettings;
import com.payu.gpay.utils.PaymentType2;

public class GPay {

    private static GPay instance;
    public static String cb_version_name;
    public static String upi_sdk_version;

    private GPay() {

    }

    /**
     * Creates the instance lazily while holding the class lock, so concurrent first calls all get
     * the same object.
     */
    public static GPay getInstance() {
        synchronized (GPay.class) {
            if (instance == null) { //if instance is null, initialize
                instance = new GPay();
            }
            return instance;
        }
    }

    public void checkForPaymentAvailability(Activity activity, PayUGPayCallback upiPaymentCallback, String hashName, String hashValue, String postData) {
        new PaymentDispatcher().checkPaymentAvailability(activity, upiPaymentCallback, hashName, hashValue, postData);
    }

    public void makePayment(Activity activity, String url, PayUGPayCallback upiPaymentCallback, String postData, View rootView) {
        // Callers that give no payment type get CARDS_UPI_BOTH.
        makePayment(activity, url, upiPaymentCallback, postData, rootView, PaymentType2.CARDS_UPI_BOTH);
    }

    public void makePayment(Activity parentActivity, String url, PayUGPayCallback upiPaymentCallback, String postData, View rootView, PaymentType2 payment_type) {
        // This global setting is written before dispatching and stays in place for later calls
        // until it is overwritten.
        PaymentSettings.SINGLETON.setPaymentTypeForMerchant(payment_type);
        new PaymentDispatcher().makePayment(parentActivity, url, upiPaymentCallback, postData, rootView);
    }

}
