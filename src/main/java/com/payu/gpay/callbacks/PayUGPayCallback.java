/*
 * Empty default bodies let a merchant override only the callbacks it needs; PaymentDispatcher
 * posts each call to the main thread.
 */
package com.payu.gpay.callbacks;

/** What a Google Pay payment tells the merchant; override what is needed. */
public abstract class PayUGPayCallback {
    public void isPaymentOptionAvailable(boolean isAvailable, String message) {}
    public void onPaymentSuccess(String payuResponse) {}
    public void onPaymentFailure(String payuResponse) {}
    public void onGpayErrorReceived(int errorCode, String message) {}
}
