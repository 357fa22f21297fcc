/*
 * One input, a Verify button and a Pay button over a PaymentVerifyViewModel made from the screen's
 * arguments. Every edit is kept in a local string and checked by validateNumber, and Verify and
 * Pay both send the latest text. Pay stays disabled until the model's verified value is true,
 * while progress and a message line mirror the model's live data.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.payu.ui.viewmodel.PaymentVerifyViewModel

/**
 * A UPI id or a wallet's phone number: verified, then paid.
 */
class WalletFragment : Fragment() {

    lateinit var viewModel: PaymentVerifyViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("UNCHECKED_CAST")
        viewModel = argumentsViewModel(PaymentVerifyViewModel::class.java) {
            // Arguments with null values are dropped, so the model receives only non-null entries.
            PaymentVerifyViewModel(requireActivity().application, it.filterValues { v -> v != null } as Map<String, Any>)
        }
        val root = column()
        // Updated on every edit, so Verify and Pay always send the current text.
        var input = ""
        // The label is read once when the view is built and is not observed; it is empty when
        // unset.
        root.field(viewModel.inputLabel.value ?: "") { input = it; viewModel.validateNumber(it) }
        root.button("Verify") { viewModel.verifyInput(input) }
        val pay = root.button("Pay") { viewModel.submitPayment(input) }
        // Disabled until verified posts true.
        pay.isEnabled = false
        viewModel.verified.observe(viewLifecycleOwner) { pay.isEnabled = it }
        val progress = ProgressBar(requireContext()).also { root.addView(it) }
        viewModel.progressVisible.observe(viewLifecycleOwner) { progress.isVisible = it }
        val message = root.text()
        viewModel.messageText.observe(viewLifecycleOwner) { message.text = it }
        viewModel.messageVisible.observe(viewLifecycleOwner) { message.isVisible = it }
        return root
    }
}
