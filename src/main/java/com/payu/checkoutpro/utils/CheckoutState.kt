/*
 * Process-wide checkout state in a Kotlin object, written and read by the request classes.
 * PaymentOptionsRequest stores the options response. setup keeps the checkout details and offers,
 * and must run before storeCheckoutDetails, which merges them and builds the quick and more lists.
 * storeEmiPlans fills emiOptionsList for EmiDetailsRequest. The offer and balance callbacks
 * replace allowedOfferKeys and quickOptionsList.
 */
package com.payu.checkoutpro.utils

import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.india.Model.Emi
import com.payu.india.Model.LookupDetails
import com.payu.india.Model.PaymentDetails
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * The checkout's shared state: the merchant's options as the gateway returned them, the lists the
 * screens show, and the flags of the running payment.
 */
object CheckoutState {
    /**
     * Read when each hash request is constructed to pick its gateway environment. Changing it
     * later leaves existing requests as they are.
     */
    var isProduction = false
    var isSiTransaction = false
    var enforcePaymentList: ArrayList<HashMap<String, String>>? = null
    var paymentParams: PaymentParams? = null
    var parsedAdditionalParams: HashMap<String, String>? = null
    var offerDetails: ArrayList<PayUOfferDetails>? = null
    var allowedOfferKeys: ArrayList<String>? = null

    /**
     * Set by PaymentOptionsRequest on success and again by storeCheckoutDetails after the merge.
     * TemplateFetchCallback reads its meal card list.
     */
    var payuResponse: PayuResponse? = null
    var checkoutDetails: PayuResponse? = null
    var downIssuingBanks: ArrayList<String>? = null
    var lookupDetails: LookupDetails? = null
    var mcpLookupResponse: Any? = null
    /**
     * Set true by storeCheckoutDetails once the lists are built.
     */
    var isDataCached = false
    var cachedApiData: Any? = null
    var isProcessing = false
    var isNbEnabled = false

    /**
     * One mode per saved card. TemplateFetchCallback replaces it with a list that has the meal
     * card first.
     */
    var quickOptionsList: ArrayList<PaymentMode>? = null
    /**
     * TemplateErrorCallback looks up a mode of a type here for its option details.
     */
    var moreOptionsList: ArrayList<PaymentMode>? = null
    val emptyResponse: ArrayList<PaymentMode> = ArrayList()
    val emptyMoreOptions: ArrayList<PaymentMode> = ArrayList()
    /** EMI groups ("Credit Card", "Debit Card", "Cardless EMI"), each with its banks and their plans. */
    var emiOptionsList: ArrayList<PaymentOption>? = null

    /** -1: the merchant allows no retry. */
    var retryCount = -1
    var retryOptionsPrepared = false
    var paymentModes: ArrayList<PaymentMode>? = null
    var otherOptions: ArrayList<PaymentMode>? = null
    var retryPaymentModes: ArrayList<PaymentMode>? = null
    var retryOtherOptions: ArrayList<PaymentMode>? = null

    /** The merchant's additional params that are text, as they go to the gateway. */
    fun parseAdditionalParams(params: HashMap<String, Any?>?): HashMap<String, String>? {
        // Null in gives null out. Non-text values are dropped; e.g. {"a": "x", "b": 5} gives {"a":
        // "x"}.
        if (params == null) return null
        val parsed = HashMap<String, String>()
        params.forEach { (key, value) -> if (value is String) parsed[key] = value }
        return parsed
    }

    /**
     * Checks the SODEXO code within the response's meal card list. A null response passes null on.
     */
    fun isBankDown(response: PayuResponse?): Boolean = PaymentUtils.isBankDown("SODEXO", response?.mealCard)

    /** Keeps the checkout details (charges, taxes, bank status) and the merchant's offers. */
    fun setup(apiLayer: PayUbizApiLayer, details: PayuResponse?) {
        checkoutDetails = details
        offerDetails = apiLayer.payUCheckoutProConfig.offerDetails
        // Cleared so that retry lists are prepared again for the new details.
        retryOptionsPrepared = false
    }

    /**
     * Joins the payment options with the checkout details kept by setup (the details' lists carry
     * the charges and bank status) and builds the quick options (saved cards) and more options.
     */
    fun storeCheckoutDetails(options: PayuResponse?) {
        // A null response leaves all state unchanged.
        val response = options ?: return
        checkoutDetails?.let { details ->
            response.taxSpecification = details.taxSpecification ?: response.taxSpecification
            details.creditCard?.let { response.creditCard = it }
            details.debitCard?.let { response.debitCard = it }
            details.mealCard?.let { response.mealCard = it }
            details.netBanks?.let { response.netBanks = it }
            details.wallet?.let { response.wallet = it }
        }
        payuResponse = response
        isNbEnabled = response.isNetBanksAvailable
        isDataCached = true

        val quick = ArrayList<PaymentMode>()
        // Each stored card becomes its own quick mode, named by the card's name. A null card list
        // gives an empty quick list.
        response.storedCards?.forEach { card ->
            val option = SavedCardOption().apply {
                paymentType = PaymentType.CARD
                cardToken = card.cardToken
                cardNumber = card.cardNo
                nameOnCard = card.cardName
                bankName = card.cardName
                expiryMonth = card.expiryMonth
                expiryYear = card.expiryYear
                cardBinInfo = CardBinInfo().apply {
                    cardScheme = PaymentUtils.toCardScheme(card.cardBrand)
                    cardType = PaymentUtils.toCardType(card.cardType)
                    binNumber = card.cardBin
                }
            }
            quick.add(mode(PaymentType.CARD, card.cardName, arrayListOf(option)))
        }
        val more = ArrayList<PaymentMode>()
        if (response.isCreditCardAvailable || response.isDebitCardAvailable) {
            // One "Cards" entry, with a blank CardOption to fill, when either credit or debit is
            // available.
            more.add(mode(PaymentType.CARD, "Cards", arrayListOf(CardOption().apply { paymentType = PaymentType.CARD })))
        }
        // Each bank carries its bankCode in otherParams, the key MakePayment reads for "bankcode".
        if (response.isNetBanksAvailable) more.add(mode(PaymentType.NB, "Net Banking", options(PaymentType.NB, response.netBanks)))
        if (response.isWalletAvailable) more.add(mode(PaymentType.WALLET, "Wallets", options(PaymentType.WALLET, response.wallet)))
        if (response.isUpiAvailable) {
            more.add(mode(PaymentType.UPI, "UPI", arrayListOf(UPIOption().apply {
                paymentType = PaymentType.UPI
                bankName = "UPI ID"
                otherParams = hashMapOf<String, Any?>("bankCode" to "UPI")
            })))
        }
        if (response.isCCEmiAvailable || response.isDCEmiAvailable || response.isCardLessEmiAvailable) {
            // Listed with no options. The plans come later from storeEmiPlans.
            more.add(mode(PaymentType.EMI, "EMI", ArrayList()))
        }
        quickOptionsList = quick
        moreOptionsList = more
        paymentModes = quick
        // paymentModes and otherOptions share the same list objects as quick and more, not copies.
        // A later assignment of a new quickOptionsList leaves paymentModes on the earlier one.
        otherOptions = more
    }

    /** The EMI groups from the gateway's plans: group (card kind), then bank, then one option per tenure. */
    fun storeEmiPlans(plans: ArrayList<Emi>?) {
        val groups = ArrayList<PaymentOption>()
        // A linked map keeps the groups in the order credit, debit, cardless. Example: two "cc"
        // plans for bank A (tenures 3 and 6), one for bank B and no others give one Credit Card
        // group with bank A (two tenure options) and bank B (one).
        val kinds = linkedMapOf("cc" to ("Credit Card" to EmiType.CC), "dc" to ("Debit Card" to EmiType.DC),
            "cardless" to ("Cardless EMI" to EmiType.CARD_LESS))
        kinds.forEach { (kind, group) ->
            val banks = ArrayList<PaymentOption>()
            // Plans are matched on their emiType text. groupBy keeps the first-seen bank order,
            // and each bank entry takes its name and code from its first tenure.
            plans?.filter { it.emiType == kind }?.groupBy { it.bankShortName }?.forEach { (shortName, tenures) ->
                banks.add(EMIOption().apply {
                    paymentType = PaymentType.EMI
                    emiType = group.second
                    bankName = tenures[0].bankName
                    bankShortName = shortName
                    otherParams = hashMapOf<String, Any?>("bankCode" to tenures[0].bankCode, "subType" to kind)
                    optionList = tenures.mapTo(ArrayList()) { plan ->
                        EMIOption().apply {
                            paymentType = PaymentType.EMI
                            emiType = group.second
                            bankName = plan.bankName
                            bankShortName = shortName
                            // A charge that is not a number becomes null.
                            additionalCharge = plan.additionalCharge.toDoubleOrNull()
                            otherParams = hashMapOf<String, Any?>(
                                "bankCode" to plan.bankCode, "emiCode" to plan.bankCode, "subType" to kind,
                                "tenure" to plan.tenure, "interestRate" to plan.interestRate, "emiAmount" to plan.emiAmount
                            )
                        }
                    }
                })
            }
            // A group with no banks is left out, so null or unmatched plans give an empty list.
            if (banks.isNotEmpty()) groups.add(PaymentOption().apply {
                paymentType = PaymentType.EMI
                bankName = group.first
                optionList = banks
            })
        }
        // Always assigned, even when empty, which EmiDetailsRequest relies on when it forces the
        // value.
        emiOptionsList = groups
    }

    /** A retry offers the quick options (paymentModes) again. */
    fun buildRetryPaymentModes(paymentModes: ArrayList<PaymentMode>?): ArrayList<PaymentMode>? =
        paymentModes?.let { ArrayList(it) }

    /** ...and the more options that are not quick options already. */
    fun buildRetryOtherOptions(otherOptions: ArrayList<PaymentMode>?, paymentModes: ArrayList<PaymentMode>?): ArrayList<PaymentMode>? =
        otherOptions?.filterTo(ArrayList()) { paymentModes?.contains(it) != true }

    /**
     * Wraps options as one mode of the given type and name.
     */
    private fun mode(type: PaymentType, name: String?, options: ArrayList<PaymentOption>) = PaymentMode().apply {
        this.type = type
        this.name = name
        optionDetail = options
    }

    private fun options(type: PaymentType, details: ArrayList<PaymentDetails>?): ArrayList<PaymentOption> =
        details.orEmpty().mapTo(ArrayList()) { bank ->
            (if (type == PaymentType.WALLET) WalletOption() else PaymentOption()).apply {
                paymentType = type
                bankName = bank.bankName
                isBankDown = bank.isBankDown
                // A charge that is not a number becomes null.
                additionalCharge = bank.additionalCharge.toDoubleOrNull()
                otherParams = hashMapOf<String, Any?>("bankCode" to bank.bankCode)
            }
        }
}
