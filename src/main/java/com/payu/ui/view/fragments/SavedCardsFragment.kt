/*
 * Lists the saved cards held by a SavedCardsViewModel built from the arguments, each with a pay
 * button and a delete button, plus an optional button for a new card. The view model decides which
 * cards are visible: the screen gives it the display height and the mode name, then rebuilds the
 * list whenever visibleCards posts. Paying and adding a card go through the activity's shared
 * PaymentViewModel. Deleting goes to the API layer, with this screen's view model as the listener,
 * once the card and its token have been recorded on it.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.fragments.GenericOptionsFragment
import com.payu.ui.viewmodel.SavedCardsViewModel

/**
 * The saved cards as many as fit, each to pay with or delete, and a new card.
 */
class SavedCardsFragment : Fragment() {

    /**
     * Set in onCreateView before any observer runs.
     */
    lateinit var viewModel: SavedCardsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val payment = paymentViewModel()
        viewModel = argumentsViewModel(SavedCardsViewModel::class.java) { SavedCardsViewModel(requireActivity().application, it) }
        val root = column()
        val cards = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        root.addView(cards)
        viewModel.visibleCards.observe(viewLifecycleOwner) { modes ->
            cards.removeAllViews()
            // Only CARD modes are drawn; other modes are skipped.
            modes.filter { it.type == PaymentType.CARD }.forEach { mode ->
                val card = mode.optionDetail!![0] as SavedCardOption
                cards.button("Pay with ${mode.name} ${card.cardNumber}") { payment.showPaymentSheet(PaymentType.CARD, card) }
                cards.button("Delete ${card.cardNumber}") {
                    // The card and its token are recorded before the call, which reports back to
                    // this view model.
                    viewModel.selectedCard = card
                    viewModel.cardTokenToDelete = card.cardToken
                    SdkUiInitializer.apiLayer?.deleteSavedOption(card, viewModel)
                }
            }
        }
        val message = root.text()
        // Only true sets the text; false leaves the line as it was.
        viewModel.showNoCardsMessage.observe(viewLifecycleOwner) { if (it) message.setText(R.string.payu_no_saved_cards) }
        // Errors reuse the same line and overwrite the no-cards text.
        viewModel.errorResponse.observe(viewLifecycleOwner) { message.text = it.errorMessage }
        // Shown unless the argument is true; a missing key reads as false.
        if (!requireArguments().getBoolean("should_hide_add_card")) {
            // The new screen gets no arguments, so GenericOptionsFragment opens its card form in
            // "Cards" mode.
            root.button("Add a new card") { payment.navigateTo(GenericOptionsFragment(), null) }
        }
        // Called after the observers are attached, with the screen height in pixels, so the
        // visible cards it posts are drawn right away.
        viewModel.updateColumnLayout(resources.displayMetrics.heightPixels, requireArguments().getString("initiated_from") ?: "Cards")
        return root
    }
}
