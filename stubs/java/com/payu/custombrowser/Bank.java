/* Stand-in for the outside payment-page browser (com.payu.custombrowser): only the members this project calls. */
package com.payu.custombrowser;

import android.app.Activity;

/** The open payment page, as handed to the caller through setCBProperties. */
public class Bank {
    public static String Version = "7.0.0-standin";
    private final CustomBrowser.PaymentActivity activity;

    Bank(CustomBrowser.PaymentActivity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Asks the payer to confirm leaving the payment. */
    public void showBackButtonDialog() {
        activity.confirmBack();
    }
}
