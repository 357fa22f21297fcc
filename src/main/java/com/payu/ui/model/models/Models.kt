/*
 * Small holders passed between checkout screens. The data classes get value equality and copy from
 * Kotlin, while FragmentRequest and PaymentOptionsState are mutable, with nullable fields that
 * stay null until set.
 */
package com.payu.ui.model.models

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.payu.base.models.PaymentMode

/** A help text with its picture, such as what a CVV is. */
data class CheckoutUiState(val title: String, val description: String, @DrawableRes val icon: Int)

/** Why an EMI request failed, shown with an icon. */
data class EmiErrorInfo(val message: String, @DrawableRes val icon: Int)

/** A screen the checkout is to show next, under a back-stack tag. */
class FragmentRequest {
    var fragment: Fragment? = null
    var tag: String? = null
}

/** The quick options (saved instruments), and whether the user must authenticate to see them. */
class PaymentOptionsState {
    var paymentModes: ArrayList<PaymentMode>? = null
    var shouldAuthenticate: Boolean? = null
}

enum class PaymentStatus { SUCCESS, FAILED }
