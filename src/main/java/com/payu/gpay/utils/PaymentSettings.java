/*
 * An enum singleton holding one process-wide payment type, CARDS_UPI_BOTH until set;
 * PaymentDispatcher puts its name into each payment body.
 */
package com.payu.gpay.utils;

/** The merchant's Google Pay settings for the next payment. */
public enum PaymentSettings {
    SINGLETON;

    private PaymentType2 paymentTypeForMerchant = PaymentType2.CARDS_UPI_BOTH;

    public void setPaymentTypeForMerchant(PaymentType2 type) {
        paymentTypeForMerchant = type;
    }

    public PaymentType2 getPaymentTypeForMerchant() {
        return paymentTypeForMerchant;
    }
}
