/*
 * Wires up the checkout. open builds the API layer and stores it with the listener in
 * SdkUiInitializer's static fields before starting CheckoutActivity, so both are in place when
 * that screen starts. Each open overwrites both fields; if building the layer throws, nothing is
 * stored and no screen opens.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.models.PayUCheckoutProConfig
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.view.activities.CheckoutActivity

/**
 * The merchant's entry to the checkout screens: builds the API layer from the merchant's params
 * (refusing bad ones), keeps it and the merchant's listener for the screens, and opens them.
 */
object CheckoutPro {

    @JvmStatic
    fun open(activity: Activity, params: PayUPaymentParams, config: PayUCheckoutProConfig, listener: PayUCheckoutProListener) {
        SdkUiInitializer.apiLayer = PayUbizApiLayer(activity, params, config)
        SdkUiInitializer.checkoutProListener = listener
        activity.startActivity(Intent(activity, CheckoutActivity::class.java))
    }
}
