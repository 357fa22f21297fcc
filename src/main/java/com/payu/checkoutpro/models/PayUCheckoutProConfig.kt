/*
 * Holds the merchant's checkout settings, each with its default. Other code reads these values
 * when the checkout is set up.
 */
package com.payu.checkoutpro.models

import com.payu.base.models.CustomNote
import com.payu.base.models.PayUOfferDetails
import com.payu.ui.R

/**
 * How the merchant wants the checkout to behave.
 */
class PayUCheckoutProConfig {
    /** Rules such as {"payment_type": "CARD", "card_type": "CC"}: only what they allow may pay. */
    var enforcePaymentList: ArrayList<HashMap<String, String>>? = null
    /**
     * Copied into CheckoutState.offerDetails by CheckoutState.setup.
     */
    var offerDetails: ArrayList<PayUOfferDetails>? = null
    var merchantName: String? = null
    /** The merchant's logo, a drawable of the app. */
    var merchantLogo: Int = R.drawable.payu_cards_placeholder
    var customNoteDetails: ArrayList<CustomNote>? = null
    var showExitConfirmationOnCheckoutScreen = true
    var showCbToolbar = true
    var autoApprove = false
    var autoSelectOtp = false
    var showExitConfirmationOnPaymentScreen = true
    var merchantSmsPermission = false
    var surePayCount = 0
    var merchantResponseTimeout = 0
}
