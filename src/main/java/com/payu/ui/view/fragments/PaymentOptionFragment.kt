/*
 * Two stacked columns, quick options above more options. Each column is rebuilt from scratch
 * whenever the shared PaymentViewModel posts its list, with one button per payment mode that sends
 * the click to that section's handler. The observers follow the view's lifecycle, so a recreated
 * view draws the latest lists again.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment

/**
 * The payment options: the quick options (saved instruments) above the more options.
 */
class PaymentOptionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = paymentViewModel()
        val root = column()
        val quick = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val more = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(quick)
        root.addView(more)
        viewModel.quickOptionsLiveData.observe(viewLifecycleOwner) { state ->
            quick.removeAllViews()
            // A null state or a null mode list leaves the section empty.
            state?.paymentModes?.forEach { mode -> quick.button(mode.name) { viewModel.handleQuickOptionClick(mode) } }
        }
        viewModel.moreOptionsLiveData.observe(viewLifecycleOwner) { modes ->
            more.removeAllViews()
            modes?.forEach { mode -> more.button(mode.name) { viewModel.handleMoreOptionClick(mode) } }
        }
        return root
    }
}
