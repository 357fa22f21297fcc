/*
 * Builds one button per option in the "allBanksList" argument. On a click, the first matching case
 * in the when decides the outcome: a non-EMI option that has its own option list opens that list,
 * and a screen given a payment state pays at once through the API layer in that state. Otherwise
 * net banking and wallet options open their pay sheet, and anything else pays through the shared
 * view model. Because of that order, a non-EMI group opens its list even when a state was passed.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutUtils

/**
 * A list of options of one type: a group opens its own list, a bank or wallet its pay sheet, a
 * card of a flow state (such as a currency) pays in that state, anything else pays.
 */
class BankListFragment : Fragment() {

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = paymentViewModel()
        val args = requireArguments()
        // Either argument may be missing and read as null; the type is used only by the list and
        // sheet branches.
        val type = args.getSerializable("paymentType") as PaymentType?
        val state = args.getSerializable("paymentState") as PaymentState?
        val root = column()
        args.getParcelableArrayList<PaymentOption>("allBanksList")?.forEach { option ->
            root.button(option.bankName + ((option as? com.payu.base.models.CardOption)?.convertedAmount?.let { " $it" } ?: "")) {
                when {
                    // EMI options never open a nested list here, even when they have one.
                    option !is EMIOption && !option.optionList.isNullOrEmpty() -> viewModel.showOptionsList(option.optionList, type)
                    // Goes past the view model and calls the layer directly, with a new flow state
                    // holding only this state and a toolbar carrying the option's charge and no
                    // tax.
                    state != null -> SdkUiInitializer.apiLayer?.makePayment(PaymentModel().apply {
                        paymentOption = option
                        paymentFlowState = PaymentFlowState().apply { paymentState = state }
                    }, CheckoutUtils.getToolbar(requireContext(), option.additionalCharge, null))
                    // Only the NB and WALLET types get a pay sheet.
                    type == PaymentType.NB || type == PaymentType.WALLET -> viewModel.showPaymentSheet(type, option)
                    else -> viewModel.makePaymentWithOption(option)
                }
            }
        }
        return root
    }
}
