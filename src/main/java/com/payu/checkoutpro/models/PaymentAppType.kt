/*
 * Names the BuildConfig class of each optional payment module, so its presence can be checked.
 */
package com.payu.checkoutpro.models

/**
 * Optional payment modules, found by their build information when the app bundles them.
 */
enum class PaymentAppType(val className: String?) {
    OLAMONEY("com.payu.olamoney.BuildConfig"),
    UPI("com.payu.upisdk.BuildConfig")
}
