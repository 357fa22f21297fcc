/*
 * Stateless rules the checkout screens call. They cover how a card number is grouped and how long
 * its CVV must be for a card scheme, the amount string shown with a rupee sign, and how options of
 * one type are picked from the mode list or from an option list. Everything sits on one object and
 * keeps no state, so any screen may call these functions in any order. createPaymentModel packs a
 * chosen option and a flow state into the model a payment is made with.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardScheme
import com.payu.base.models.CustomNote
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.ui.R
import java.util.Locale

/**
 * The card and option rules the checkout screens share.
 */
object CardValidator {
    const val EMPTY = ""

    /** Card numbers grouped 4-6-5 (AMEX), 4-6-4 (Diners) or in fours. */
    const val FORMAT_4_6_5 = 1
    const val FORMAT_4_6_4 = 2
    const val FORMAT_4_4_4_4 = 3

    /**
     * Only AMEX and DINR get their own grouping; any other scheme, and a null scheme, gets groups
     * of four.
     */
    fun getCardNumberFormat(scheme: CardScheme?): Int = when (scheme) {
        CardScheme.AMEX -> FORMAT_4_6_5
        CardScheme.DINR -> FORMAT_4_6_4
        else -> FORMAT_4_4_4_4
    }

    /** AMEX cards have 4 CVV digits, the others 3. */
    fun isValidCvv(scheme: CardScheme?, length: Int): Boolean = length == if (scheme == CardScheme.AMEX) 4 else 3

    /** Only SMAE cards may have no CVV. */
    fun isCvvOptional(scheme: CardScheme?): Boolean = scheme == CardScheme.SMAE

    /** The amount as the screens show it, e.g. ₹1,00,000.50; null when there is none. */
    fun getTotalAmount(amount: Double?, context: Context): String? =
        amount?.let { context.getString(R.string.amount_with_rupee_symbol, PaymentUtils.formatAmount(String.format(Locale.ROOT, "%.2f", it))) }

    /**
     * True for a null list as well as an empty one, so callers need no separate null check.
     */
    fun isCustomNoteListEmpty(notes: List<CustomNote>?): Boolean = notes.isNullOrEmpty()

    /** The options of the last mode of that type. */
    fun getOptionsForType(modes: ArrayList<PaymentMode>, type: PaymentType): ArrayList<PaymentOption>? =
        modes.lastOrNull { it.type == type }?.optionDetail

    /**
     * False for an empty list.
     */
    fun hasPaymentType(options: ArrayList<PaymentOption>, type: PaymentType): Boolean = options.any { it.paymentType == type }

    /** The UPI id (collect) option. */
    fun getVpaOption(options: ArrayList<PaymentOption>): PaymentOption? = options.firstOrNull { it.paymentType == PaymentType.UPI }

    /**
     * Copies the UPI_INTENT options into a new list and returns null rather than an empty list.
     * For example, [UPI, UPI_INTENT, UPI_INTENT] yields the two intent options, and [UPI] yields
     * null.
     */
    fun getUpiIntentOptions(options: ArrayList<PaymentOption>): ArrayList<PaymentOption>? =
        options.filterTo(ArrayList()) { it.paymentType == PaymentType.UPI_INTENT }.takeIf { it.isNotEmpty() }

    /**
     * Makes a new model on every call; only the option and the flow state are set.
     */
    fun createPaymentModel(option: PaymentOption, flowState: PaymentFlowState): PaymentModel = PaymentModel().apply {
        paymentOption = option
        paymentFlowState = flowState
    }
}
