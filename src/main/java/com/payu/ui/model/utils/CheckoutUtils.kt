/*
 * Makes the payment page's toolbar and keeps the checkout's snackbar in companion fields, one set
 * per process rather than one per screen. getToolbar takes the base amount from the SDK's API
 * layer and adds the option's charge and tax before formatting the total.
 */
package com.payu.ui.model.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.payu.base.models.PayuToolbar
import com.payu.ui.SdkUiInitializer

/**
 * Builds the bar shown over the payment page, and keeps the snackbar the checkout shows.
 */
class CheckoutUtils {
    companion object {
        var snackbar: Snackbar? = null
        var snackbarMessage: String? = null
        var snackbarActionListener: View.OnClickListener? = null

        /** The payment page's bar: "Pay" and the amount with the option's charge and tax. */
        fun getToolbar(context: Context, additionalCharge: Double?, gst: Double?): PayuToolbar? {
            // There is no toolbar at all when the layer, its params or the amount is missing, or
            // when the amount does not parse as a number.
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: return null
            return PayuToolbar().apply {
                // A missing charge or tax counts as zero: amount "100", charge 2.5 and no tax give
                // a total of 102.5, which CardValidator.getTotalAmount then formats.
                title = "Pay " + CardValidator.getTotalAmount(amount + (additionalCharge ?: 0.0) + (gst ?: 0.0), context)
                textColor = Color.WHITE
                bgColor = Color.parseColor("#0065FF")
            }
        }
    }
}
