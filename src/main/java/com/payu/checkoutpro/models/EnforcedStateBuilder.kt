/*
 * Turns the merchant's enforce rules into the screen to open directly, or null. Each handler tests
 * the same rule list. resolveState falls through to nextHandler only when a handler answers null.
 */
package com.payu.checkoutpro.models

import com.payu.base.models.PaymentState

/**
 * Finds the screen the merchant's enforce list leads to at once, by two handlers in a chain: the
 * first answers when every rule names the same payment type that has a screen of its own, the
 * second when every rule is a card or card EMI rule (the card entry screen).
 */
class EnforcedStateBuilder(enforcePaymentList: ArrayList<HashMap<String, String>>?) {

    abstract class Handler(protected val rules: List<HashMap<String, String>>) {
        var nextHandler: Handler? = null

        protected abstract fun handle(): PaymentState?

        fun resolveState(): PaymentState? = handle() ?: nextHandler?.resolveState()

        /**
         * The set of distinct payment_type values. A rule without that key adds null to it.
         */
        protected fun types() = rules.map { it["payment_type"] }.toSet()
    }

    private val rules = enforcePaymentList.orEmpty()

    val firstHandler: Handler = object : Handler(rules) {
        // One distinct type with its own screen wins. E.g. two "NB" rules give NB, but "CARD" plus
        // "EMI" gives two types and so null. An empty list also gives null.
        override fun handle(): PaymentState? = types().singleOrNull()?.let { type ->
            when (type) {
                "CARD" -> PaymentState.CARD
                "NB" -> PaymentState.NB
                "UPI" -> PaymentState.UPI
                "UPI_INTENT" -> PaymentState.UPI_INTENT
                "EMI" -> PaymentState.EMI
                else -> null
            }
        }
    }

    val secondHandler: Handler = object : Handler(rules) {
        // E.g. a "CARD" rule plus an "EMI" rule with emi_type "CC" gives CARD. Any "CARD_LESS" EMI
        // rule, or an empty list, gives null.
        override fun handle(): PaymentState? =
            if (rules.isNotEmpty() && rules.all { it["payment_type"] == "CARD" || (it["payment_type"] == "EMI" && it["emi_type"] != "CARD_LESS") })
                PaymentState.CARD else null
    }
}
