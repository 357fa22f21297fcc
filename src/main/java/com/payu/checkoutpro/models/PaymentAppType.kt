package com.payu.checkoutpro.models

/**
 * Optional payment modules, found by their entry class when the app bundles them.
 */
enum class PaymentAppType(val className: String?) {
    OLAMONEY("com.payu.olamoney.OlaMoney"),
    UPI("com.payu.upisdk.Upi")
}
