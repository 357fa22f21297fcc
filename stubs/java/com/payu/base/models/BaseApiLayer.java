/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.app.Activity;
import com.payu.base.listeners.*;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;

/** What the checkout screens ask of a payment gateway. */
public abstract class BaseApiLayer {
    public PayUPaymentParams payUPaymentParams;
    public PayUCheckoutProConfig config;

    public BaseApiLayer(PayUPaymentParams payUPaymentParams, PayUCheckoutProConfig config) {
        this.payUPaymentParams = payUPaymentParams;
        this.config = config;
    }

    public abstract void connectListener(Activity activity, BaseTransactionListener listener);
    public abstract void fetchPaymentOptions(OnFetchPaymentOptionsListener listener);
    public abstract void getCardBinInfo(String cardBin, OnCardBinInfoListener listener);
    public abstract void callLookupApi(CardOption cardOption, OnLookupApiListener listener);
    public abstract void checkOfferDetails(PaymentOption paymentOption, OnCheckOfferDetailsListener listener);
    public abstract void deleteSavedOption(PaymentOption paymentOption, OnDeleteSavedOptionListener listener);
    public abstract void emiDetails(OnEmiDetailsListener listener);
    public abstract void fetchIFSCDetails(String ifscCode, OnIFSCDetailsListener listener);
    public abstract void getBalanceFromSodexo(OnFetchPaymentOptionsListener listener);
    public abstract void verifyEligibilityAPI(PaymentOption paymentOption, VerifyServiceListener listener);
    public abstract void getImageForPaymentOption(ImageParam imageParam, OnFetchImageListener listener);
    public abstract PaymentState getEnforcedState();
    public abstract void makePayment(PaymentModel paymentModel, PayuToolbar toolbar);
    public abstract void reset();
}
