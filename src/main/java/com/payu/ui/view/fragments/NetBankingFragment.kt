/*
 * Shows one Pay button for the payment model handed over in the "paymentModel" argument. A click
 * passes that model unchanged to the API layer, with a toolbar carrying the option's charge and no
 * tax.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.payu.base.models.PaymentModel
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutUtils

/**
 * A bank that needs its own form first: pays with the model in the state the layer asked for.
 */
class NetBankingFragment : Fragment() {

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument throws here, when the view is created.
        val model = requireArguments().getParcelable<PaymentModel>("paymentModel")!!
        val root = column()
        root.button("Pay with " + model.paymentOption?.bankName) {
            // Nothing happens when the API layer is not set.
            SdkUiInitializer.apiLayer?.makePayment(model, CheckoutUtils.getToolbar(requireContext(), model.paymentOption?.additionalCharge, null))
        }
        return root
    }
}
