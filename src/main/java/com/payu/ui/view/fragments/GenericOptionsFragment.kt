/*
 * Holds two forms, chosen by whether the arguments contain "emiList": a card form backed by a
 * fragment-scoped CardViewModel, or an EMI form backed by an EmiViewModel made from the arguments.
 * In both forms, each field writes its text into the view model and then calls that model's check.
 * The screen only mirrors the model's live data: error texts and whether they show, the bank-down
 * note, the tenure buttons and whether Pay is enabled. The card form also forwards the charge and
 * tax found for the card to the shared PaymentViewModel, so the amounts shown follow them.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentState
import com.payu.ui.R
import com.payu.ui.viewmodel.CardViewModel
import com.payu.ui.viewmodel.EmiViewModel

/**
 * Card entry (a new card or a Sodexo card), or an EMI plan's details: its tenure, the phone and
 * the card, as the plan's state asks.
 */
class GenericOptionsFragment : Fragment() {

    /**
     * Only the model of the form shown is set; the other stays null.
     */
    var cardViewModel: CardViewModel? = null
    var emiViewModel: EmiViewModel? = null

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: Bundle()
        // Only the key's presence matters here. Without "initiated_from" the card form runs in
        // "Cards" mode.
        return if (args.containsKey("emiList")) emi(args) else card(args.getString("initiated_from") ?: "Cards")
    }

    private fun card(mode: String): View {
        val payment = paymentViewModel()
        // Made by the default factory and scoped to this fragment.
        val viewModel = androidx.lifecycle.ViewModelProvider(this)[CardViewModel::class.java].also { cardViewModel = it }
        viewModel.paymentMode = mode
        val root = column()
        root.field("Card number") {
            // The raw text is stored before the check runs, so the check reads the new value; the
            // same order holds for expiry and CVV.
            viewModel.rawCardNumber = it
            viewModel.onCardNumberChanged()
        }
        val error = root.text()
        viewModel.cardNumberError.observe(viewLifecycleOwner) { error.text = it }
        val bankDown = root.text().apply { setText(R.string.payu_bank_down); isVisible = false }
        // A null value counts as not down.
        viewModel.isBankDown.observe(viewLifecycleOwner) { bankDown.isVisible = it == true }
        root.field("Expiry (MM/YY)") {
            viewModel.rawExpiry = it
            viewModel.onExpiryChanged()
        }
        val expiryError = root.text()
        viewModel.expiryError.observe(viewLifecycleOwner) { expiryError.text = it }
        // Text and visibility come from separate live data, so an error can be set while it is
        // still hidden.
        viewModel.showExpiryError.observe(viewLifecycleOwner) { expiryError.isVisible = it }
        root.field("CVV") {
            viewModel.rawCvv = it
            viewModel.onCvvChanged()
        }
        val cvvError = root.text()
        viewModel.cvvError.observe(viewLifecycleOwner) { cvvError.text = it }
        viewModel.showCvvError.observe(viewLifecycleOwner) { cvvError.isVisible = it }
        val pay = root.button("Pay") { viewModel.preparePayment() }
        viewModel.isFormValid.observe(viewLifecycleOwner) { pay.isEnabled = it }
        // the BIN's charge, then its tax, are set together: the amounts follow the tax
        viewModel.gstAmount.observe(viewLifecycleOwner) { payment.updateAmounts(viewModel.additionalCharge.value, it) }
        return root
    }

    @Suppress("DEPRECATION")
    private fun emi(args: Bundle): View {
        // The factory runs only when this fragment has no EmiViewModel yet, and the model receives
        // every argument as a map.
        val viewModel = argumentsViewModel(EmiViewModel::class.java) { EmiViewModel(requireActivity().application, it) }.also { emiViewModel = it }
        // With no state, neither the phone field nor the card-number check appears.
        val state = args.getSerializable("paymentState") as PaymentState?
        val root = column()
        val tenures = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(tenures)
        // The tenure buttons are rebuilt from scratch on every post, and items that are not
        // EMIOption are skipped.
        viewModel.emiOptionsLiveData.observe(viewLifecycleOwner) { options ->
            tenures.removeAllViews()
            options.filterIsInstance<EMIOption>().forEach { option ->
                val plan = option.otherParams as? Map<*, *>
                // A plan of {tenure=3, emiAmount=350.0} reads "3 months, 350.0 a month".
                tenures.button("${plan?.get("tenure")} months, ${plan?.get("emiAmount")} a month") {
                    viewModel.selectedEmiOption = option
                    // The plan is set first so that refreshState sees it when it recomputes
                    // whether Pay is enabled.
                    viewModel.refreshState()
                }
            }
        }
        // The phone field exists only in the MOBILE_CARD_NUMBER state.
        if (state == PaymentState.MOBILE_CARD_NUMBER) {
            root.field("Phone number") {
                viewModel.phoneNumber = it
                viewModel.validateMobileNumber(it)
            }
        }
        root.field("Card number") {
            viewModel.cardNumber = it
            // The number is kept both on the model and on its cardOption.
            viewModel.cardOption.cardNumber = it
            // The number is checked only in the ONLY_CARD_NUMBER state; in other states it is only
            // stored.
            if (state == PaymentState.ONLY_CARD_NUMBER) viewModel.validateCardNumber(it)
        }
        val refusal = root.text()
        viewModel.eligibilityMessage.observe(viewLifecycleOwner) { refusal.text = it }
        viewModel.showEligibilityError.observe(viewLifecycleOwner) { refusal.isVisible = it }
        // The tenure buttons come back only when emiOptionsLiveData posts again.
        viewModel.noEligibleOptions.observe(viewLifecycleOwner) { if (it) tenures.removeAllViews() }
        val pay = root.button("Pay") { viewModel.submitPayment() }
        viewModel.isSubmitEnabled.observe(viewLifecycleOwner) { pay.isEnabled = it }
        return root
    }
}
