/*
 * Validates the merchant's checkout input and copies it into PaymentParams, builds the hash
 * request strings handed to a listener, and decides which extra input step a chosen payment option
 * needs. It also picks offers, looks up card charges, taxes and bank status, builds the short text
 * shown under each payment mode, and formats amounts. Every function is stateless apart from
 * CheckoutState, which these functions read and in places write: isProduction, paymentParams,
 * lookupDetails, emiOptionsList, offerDetails, allowedOfferKeys, enforcePaymentList,
 * isSiTransaction and isNbEnabled. buildPaymentParams rewrites additionalParams so that every udf
 * key holds a string, and generateHash later reads those values. resolvePaymentFlowState depends
 * on lookupDetails and emiOptionsList already being filled in CheckoutState.
 */
package com.payu.checkoutpro.utils

import android.content.Context
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuBillingLimit
import com.payu.base.models.PayuBillingRule
import com.payu.base.models.SavedCardOption
import com.payu.checkoutpro.R
import com.payu.checkoutpro.models.BaseHashRequest
import com.payu.checkoutpro.models.PaymentAppType
import com.payu.india.Model.EligibleEmiBins
import com.payu.india.Model.PaymentDetails
import com.payu.india.Model.PayuOffer
import com.payu.india.Model.PayuResponse
import com.payu.india.Model.PayuUserOffer
import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.siparams.SIParams
import com.payu.paymentparamhelper.siparams.SIParamsDetails
import com.payu.paymentparamhelper.siparams.enums.BillingCycle
import com.payu.paymentparamhelper.siparams.enums.BillingLimit
import com.payu.paymentparamhelper.siparams.enums.BillingRule
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields of its own, so every result depends only on the arguments and on what
 * CheckoutState holds at the moment of the call.
 */
internal object PaymentUtils {

    /**
     * Returns 0.0 unless the bin info has both a card type and a scheme. A CC type (matched
     * case-insensitively) picks payuResponse.creditCard as the candidate list and any other type
     * picks debitCard. The charge is then the additionalCharge of the entry whose bankCode matches
     * the chosen key.
     */
    fun getCardCharge(cardBinInfo: CardBinInfo, payuResponse: PayuResponse?): Double {
        return if (cardBinInfo.cardType != null && cardBinInfo.cardScheme != null) {
            val bankAdditionalCharge: ArrayList<PaymentDetails>? =
                if (cardBinInfo.cardType?.name.equals(CardType.CC.name, true)) {
                    payuResponse?.creditCard
                } else {
                    payuResponse?.debitCard
                }
            // For VISA and MAST credit cards the key is the literal CC, not the scheme name, so
            // both read the creditCard entry whose bankCode is CC.
            if (cardBinInfo.cardType?.name == CardType.CC.name && cardBinInfo.cardScheme?.name == CardScheme.VISA.name) {
                getBankAdditionalCharge(CardType.CC.name, payuResponse?.creditCard)
            } else if (cardBinInfo.cardType?.name == CardType.CC.name && cardBinInfo.cardScheme?.name == CardScheme.MAST.name) {
                getBankAdditionalCharge(CardType.CC.name, payuResponse?.creditCard)
            } else {
                // Every other card is looked up by its scheme name in the list chosen above. For
                // example, a DC card with scheme RUPAY reads the debitCard entry with bankCode
                // RUPAY.
                getBankAdditionalCharge(cardBinInfo.cardScheme?.name, bankAdditionalCharge)
            }
        } else {
            0.0
        }
    }

    /**
     * Scans the whole list without stopping, so when several entries share the bank code, the last
     * one that parses sets the result. Returns 0.0 for a null or empty list or code, or when
     * nothing matches.
     */
    fun getBankAdditionalCharge(requestBank: String?, bankArrayList: ArrayList<PaymentDetails>?): Double {
        var bankAdditionalCharge = 0.0
        if (!bankArrayList.isNullOrEmpty() && !requestBank.isNullOrEmpty()) {
            bankArrayList.forEach {
                if (it.bankCode.equals(requestBank, true)) {
                    try {
                        bankAdditionalCharge =
                            String.format(Locale.ROOT, "%.2f", it.additionalCharge.toDouble()).toDouble()
                    } catch (e: Exception) {
                        // A charge that fails to parse is only printed, so the value from an
                        // earlier match, or 0.0, is kept.
                        e.printStackTrace()
                    }
                }
            }
        }
        return bankAdditionalCharge
    }

    /**
     * Fills the given card in place and returns that same instance typed as CardOption, so callers
     * that pass a SavedCardOption cast the result back. Fields not assigned here, such as a saved
     * card's token, keep whatever the target already had.
     */
    fun copyCardOptionWithLookup(
        card: CardOption,
        cardOption: CardOption,
        lookupId: String?,
        offerAmount: String?,
        offerCurrency: String?
    ): CardOption {
        card.paymentType = cardOption.paymentType

        card.cardBinInfo = cardOption.cardBinInfo
        card.cardNumber = cardOption.cardNumber
        // additionalCharge and gst come from the source's cardBinInfo, not from the source
        // option's own fields. They become null when the bin info is null.
        card.additionalCharge = cardOption.cardBinInfo?.additionalCharge
        card.gst = cardOption.cardBinInfo?.gst
        card.nameOnCard = cardOption.nameOnCard
        card.cvv = cardOption.cvv
        card.expiryMonth = cardOption.expiryMonth
        card.expiryYear = cardOption.expiryYear
        card.shouldSaveCard = cardOption.shouldSaveCard
        card.cardAlias = cardOption.cardAlias

        // These three values differ for each conversion bean, which is what makes the copies built
        // from one card distinct options.
        card.lookupId = lookupId
        card.convertedAmount = offerAmount
        card.convertedCurrency = offerCurrency
        return card
    }

    /**
     * Returns null for LAZYPAY (matched case-insensitively), meaning no card form is needed. The
     * prefix tests are case-sensitive: "HDFCD3" gives MOBILE_CARD_NUMBER for a DC EMI, but
     * "hdfcd3" gives FULL_CARD_DETAILS.
     */
    fun getEmiFlowState(emiOption: EMIOption, bankCode: String): PaymentFlowState? {
        return if (bankCode.equals("LAZYPAY", true)) {
            null
        } else {
            when (emiOption.emiType) {
                EmiType.DC -> {
                    PaymentFlowState().apply {
                        paymentState = if (bankCode.startsWith("HDFCD")) {
                            PaymentState.MOBILE_CARD_NUMBER
                        } else {
                            PaymentState.FULL_CARD_DETAILS
                        }
                    }
                }
                EmiType.CARD_LESS -> {
                    PaymentFlowState().apply {
                        paymentState = if (bankCode.startsWith("BAJFIN")) {
                            PaymentState.ONLY_CARD_NUMBER
                        } else {
                            PaymentState.FULL_CARD_DETAILS
                        }
                    }
                }
                else -> {
                    PaymentFlowState().apply {
                        paymentState = PaymentState.FULL_CARD_DETAILS
                    }
                }
            }
        }
    }

    /**
     * Returns the next input step for the selected option, or null when none applies or when the
     * model already carries that step, so a repeated call does not return the same step again.
     * Bank-code checks come first, then the MCP check for cards, then EMI. The MCP and EMI
     * branches also replace model.paymentOptionList.
     */
    @Suppress("UNCHECKED_CAST")
    fun resolvePaymentFlowState(model: PaymentModel): PaymentFlowState? {
        val paymentOption = model.paymentOption

        // The safe cast yields a null map when otherParams is not a HashMap, so code is null and
        // every bank-code branch is skipped.
        val code = getMapValue<String>("bankCode", paymentOption?.otherParams as? HashMap<String, Any?>)

        // The OLAM and upi branches apply only when the class named by the matching PaymentAppType
        // can be loaded. Otherwise control falls through to the card and EMI checks.
        if (code != null && code.equals("OLAM", true) && isClassAvailable(
                PaymentAppType.OLAMONEY.className
            )
        ) {
            return if (model.paymentFlowState?.paymentState == PaymentState.PHONE) {
                null
            } else {
                PaymentFlowState().apply {
                    paymentState = PaymentState.PHONE
                }
            }
        } else if (code != null && code.equals("upi", true) && isClassAvailable(
                PaymentAppType.UPI.className
            )
        ) {
            return if (model.paymentFlowState?.paymentState == PaymentState.VPA) {
                null
            } else {
                PaymentFlowState().apply {
                    paymentState = PaymentState.VPA
                }
            }
        } else if (code != null && code.endsWith("ENCC")) {
            return if (model.paymentFlowState?.paymentState == PaymentState.NBFORM) {
                null
            } else {
                PaymentFlowState().apply {
                    paymentState = PaymentState.NBFORM
                }
            }
        }

        // SavedCardOption passes this test too, so saved cards also reach the MCP step.
        if (paymentOption is CardOption) {
            val lookupDetails = CheckoutState.lookupDetails
            // MCP is offered only when lookup details exist, the card is non-domestic with a
            // scheme in the supported list, and at least one conversion bean is present.
            if (lookupDetails != null && matchesCardScheme(lookupDetails.supportedCardSchemes, paymentOption.cardBinInfo)
                && !lookupDetails.mcpConversionBeans.isNullOrEmpty()
            ) {
                if (model.paymentFlowState?.paymentState == PaymentState.MCP) {
                    return null
                }
                // One copy of the card is built per conversion bean. For example, three beans give
                // a list of three options that differ only in lookupId, convertedAmount and
                // convertedCurrency.
                var list: ArrayList<PaymentOption>? = null
                val mcpConversionBeans = CheckoutState.lookupDetails?.mcpConversionBeans
                if (!mcpConversionBeans.isNullOrEmpty()) {
                    list = ArrayList()
                    for (mcpConversionBean in mcpConversionBeans) {
                        // The SavedCardOption test must come before the plain copy, because
                        // copyCardOptionWithLookup does not carry the card token and a plain
                        // CardOption would drop the saved-card type.
                        if (paymentOption is SavedCardOption) {

                            val savedCard = copyCardOptionWithLookup(
                                SavedCardOption(),
                                paymentOption,
                                mcpConversionBean.lookupId,
                                mcpConversionBean.offerAmount,
                                mcpConversionBean.offerCurrency
                            ) as SavedCardOption

                            savedCard.cardToken = paymentOption.cardToken
                            list.add(savedCard)
                        } else {
                            list.add(
                                copyCardOptionWithLookup(
                                    CardOption(),
                                    paymentOption,
                                    mcpConversionBean.lookupId,
                                    mcpConversionBean.offerAmount,
                                    mcpConversionBean.offerCurrency
                                )
                            )
                        }
                    }
                }
                // Overwrites any list the model had with the MCP choices before returning the MCP
                // step.
                model.paymentOptionList = list
                return PaymentFlowState().apply {
                    paymentState = PaymentState.MCP
                }
            }
        }

        if (paymentOption is EMIOption) {
            // Once the model is already in one of the three card-entry steps, the EMI step has
            // been shown, so no new state is returned.
            if (model.paymentFlowState?.paymentState == PaymentState.MOBILE_CARD_NUMBER
                || model.paymentFlowState?.paymentState == PaymentState.ONLY_CARD_NUMBER
                || model.paymentFlowState?.paymentState == PaymentState.FULL_CARD_DETAILS
            ) {
                return null
            }
            // Without a bank code the EMI branch does nothing, leaving the model's list untouched
            // and returning null.
            if (code != null) {
                model.paymentOptionList = getEmiOptionsForBank(paymentOption)
                return getEmiFlowState(paymentOption, code)
            }
        }

        return null
    }

    /**
     * Because the loop never stops early, the last mode whose type matches is returned. Returns
     * null for a null or empty list or a null type.
     */
    fun findPaymentMode(paymentModes: ArrayList<PaymentMode>?, paymentType: PaymentType?): PaymentMode? {
        var paymentMode: PaymentMode? = null
        if (!paymentModes.isNullOrEmpty() && paymentType != null) {
            paymentModes.forEach {
                if (it.type == paymentType) {
                    paymentMode = it
                }
            }
        }
        return paymentMode
    }

    /**
     * Skips offers whose discount is null, empty, non-numeric or zero. A later offer replaces the
     * current one only when strictly larger, so ties keep the earlier offer. For example,
     * discounts "50", "abc", "0", "75", "75" select the first "75".
     */
    fun findHighestOffer(offerList: ArrayList<PayuOffer>): PayuOffer? {
        var highestOffer: PayuOffer? = null
        offerList.forEach {
            if (!it.discount.isNullOrEmpty() && it.discount.toDoubleOrNull() != null) {
                if (it.discount.toDouble() != 0.0) {
                    if (highestOffer == null) {
                        highestOffer = it
                    } else if (it.discount.toDouble() > (highestOffer?.discount?.toDouble() ?: 0.0)) {
                        highestOffer = it
                    }
                }
            }
        }
        return highestOffer
    }

    /**
     * Same selection as findHighestOffer, restricted to offers whose allowedOn string contains the
     * given text as a substring.
     */
    fun findBestOfferAllowedOn(offerList: ArrayList<PayuOffer>, allowedOn: String): PayuOffer? {
        var highestOffer: PayuOffer? = null
        offerList.forEach {
            if (!it.discount.isNullOrEmpty() && it.discount.toDoubleOrNull() != null
                && it.discount.toDouble() != 0.0 && !it.allowedOn.isNullOrEmpty() && it.allowedOn.contains(allowedOn)
            ) {
                if (highestOffer == null) {
                    highestOffer = it
                } else if (it.discount.toDouble() > (highestOffer?.discount?.toDouble() ?: 0.0)) {
                    highestOffer = it
                }
            }
        }
        return highestOffer
    }

    /**
     * Checks the mandatory fields in a fixed order and throws a RuntimeException at the first
     * failure, so only the first problem is reported. CheckoutState.paymentParams is set only when
     * every check passes.
     */
    @Throws(RuntimeException::class)
    fun buildPaymentParams(payuPaymentParam: PayUPaymentParams, context: Context): PaymentParams {

        val paymentParams = PaymentParams()
        // Set before any validation, so this flag changes even when a later check throws.
        CheckoutState.isProduction = payuPaymentParam.isProduction

        if (isNotEmpty(payuPaymentParam.key)) {
            paymentParams.key = payuPaymentParam.key
        } else {
            throw RuntimeException("Mandatory param key is missing")
        }

        // An SI payment accepts any numeric amount, including "0". Otherwise the amount must be at
        // least 1.0, so "0.5" and "abc" both throw.
        if (isValidAmount(payuPaymentParam.amount, payuPaymentParam.payUSIParams != null)) {
            paymentParams.amount = payuPaymentParam.amount
        } else {
            throw RuntimeException(context.getString(R.string.payu_invalid_amount_error))
        }

        if (isNotEmpty(payuPaymentParam.productInfo)) {
            paymentParams.productInfo = payuPaymentParam.productInfo
        } else {
            throw RuntimeException("Mandatory param product info is missing")
        }

        // First name and email are only checked for null, so empty strings pass, unlike key,
        // product info and txnid.
        if (payuPaymentParam.firstName != null) {
            paymentParams.firstName = payuPaymentParam.firstName
        } else {
            throw RuntimeException("Mandatory param firstname is missing")
        }

        if (payuPaymentParam.email != null) {
            paymentParams.email = payuPaymentParam.email
        } else {
            throw RuntimeException("Mandatory param email is missing")
        }

        if (isNotEmpty(payuPaymentParam.surl)) {
            if (isValidUrl(payuPaymentParam.surl)) {
                paymentParams.surl = payuPaymentParam.surl
            } else {
                throw RuntimeException("surl should be something like https://www.merchant.example/txnstatus")
            }
        } else {
            throw RuntimeException("Mandatory param surl is missing")
        }

        if (isNotEmpty(payuPaymentParam.furl)) {
            if (isValidUrl(payuPaymentParam.furl)) {
                paymentParams.furl = payuPaymentParam.furl
            } else {
                throw RuntimeException("furl should be something like https://www.merchant.example/txnstatus")
            }
        } else {
            throw RuntimeException("Mandatory param furl is missing")
        }

        val additionalParams: HashMap<String, Any?> =
            payuPaymentParam.additionalParams.let { if (it.isNullOrEmpty()) HashMap() else it }
        paymentParams.udf1 = getStringFromMap(additionalParams, "udf1")
        paymentParams.udf2 = getStringFromMap(additionalParams, "udf2")
        paymentParams.udf3 = getStringFromMap(additionalParams, "udf3")
        paymentParams.udf4 = getStringFromMap(additionalParams, "udf4")
        paymentParams.udf5 = getStringFromMap(additionalParams, "udf5")
        paymentParams.sodexoSourceId = getStringFromMap(additionalParams, "SodexoSourceId")
        payuPaymentParam.additionalParams = additionalParams

        // Phone is optional, but when present it must be exactly ten digits: "0123456789" passes,
        // while "12345" or a value with spaces throws.
        if (payuPaymentParam.phone != null) {
            if (Pattern.compile("^\\d{10}$").matcher(payuPaymentParam.phone).matches()) {
                paymentParams.phone = payuPaymentParam.phone
            } else {
                throw RuntimeException(context.getString(R.string.payu_invalid_phone_number))
            }
        }

        if (isNotEmpty(payuPaymentParam.transactionId)) {
            paymentParams.txnId = payuPaymentParam.transactionId
        } else {
            throw RuntimeException("Mandatory param txnid is missing")
        }

        // The notify URL always repeats the success URL.
        paymentParams.notifyURL = paymentParams.surl

        // Standing-instruction details are sent only when SI params are given. A billing cycle,
        // limit or rule with no mapping becomes null.
        payuPaymentParam.payUSIParams?.let {
            var siParams = SIParams()
            siParams.free_trial = it.isFreeTrial

            val siDetail = SIParamsDetails()
            siDetail.billingAmount = it.billingAmount
            siDetail.billingCurrency = it.billingCurrency
            siDetail.billingCycle = PaymentUtils.toBillingCycle(it.billingCycle)
            siDetail.billingInterval = it.billingInterval
            siDetail.paymentStartDate = it.paymentStartDate
            siDetail.paymentEndDate = it.paymentEndDate
            siDetail.remarks = it.remarks
            siDetail.billingLimit = PaymentUtils.toBillingLimit(it.billingLimit)
            siDetail.billingRule = PaymentUtils.toBillingRule(it.billingRule)

            siParams.si_details = siDetail

            paymentParams.siParams = siParams
        }

        // Passed through as-is with no validation; it may be null.
        paymentParams.userCredentials = payuPaymentParam.userCredential

        // The analytics array holds the merchant's analyticsData object first, when it is a
        // non-empty valid JSON object string, and then the SDK's own entry. Malformed JSON is
        // printed and dropped without failing the build.
        val jsonArrayAnalytics = JSONArray()
        val analyticsString = additionalParams["analyticsData"] as? String
        if (!analyticsString.isNullOrEmpty()) {
            try {
                jsonArrayAnalytics.put(JSONObject(analyticsString))
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
        }
        val jsonObjectAnalytics = JSONObject()
        jsonObjectAnalytics.put("name", "PayUCheckoutPro")
        jsonObjectAnalytics.put("platform", "android")
        jsonObjectAnalytics.put("version", "1.8.4")
        jsonArrayAnalytics.put(jsonObjectAnalytics)

        paymentParams.sdkPlatformData = jsonArrayAnalytics.toString()

        CheckoutState.paymentParams = paymentParams
        return paymentParams
    }

    /**
     * Maps each listed cycle to the matching enum constant of the param helper; null or any
     * unlisted value gives null.
     */
    fun toBillingCycle(payuBillingCycle: PayUBillingCycle?): BillingCycle? {
        return when (payuBillingCycle) {
            PayUBillingCycle.ADHOC -> BillingCycle.ADHOC
            PayUBillingCycle.DAILY -> BillingCycle.DAILY
            PayUBillingCycle.MONTHLY -> BillingCycle.MONTHLY
            PayUBillingCycle.ONCE -> BillingCycle.ONCE
            PayUBillingCycle.WEEKLY -> BillingCycle.WEEKLY
            PayUBillingCycle.YEARLY -> BillingCycle.YEARLY
            else -> null
        }
    }

    /**
     * Maps the three listed limits; null or anything else gives null.
     */
    fun toBillingLimit(payuBillingLimit: PayuBillingLimit?): BillingLimit? {
        return when (payuBillingLimit) {
            PayuBillingLimit.ON -> BillingLimit.ON
            PayuBillingLimit.BEFORE -> BillingLimit.BEFORE
            PayuBillingLimit.AFTER -> BillingLimit.AFTER
            else -> null
        }
    }

    /**
     * Maps EXACT and MAX; null or anything else gives null.
     */
    fun toBillingRule(payuBillingRule: PayuBillingRule?): BillingRule? {
        return when (payuBillingRule) {
            PayuBillingRule.EXACT -> BillingRule.EXACT
            PayuBillingRule.MAX -> BillingRule.MAX
            else -> null
        }
    }

    /**
     * Returns null when the map is null or the key is absent or null. Because T is erased, the as?
     * T cast does not check the type here; a value of another type is returned as-is and only
     * fails at the call site.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getMapValue(key: String, hashMap: HashMap<String, Any?>?): T? {
        var value: T? = null
        if (hashMap != null && hashMap.containsKey(key) && hashMap[key] != null) {
            value = hashMap[key] as? T
        }
        return value
    }

    /**
     * Builds the subtitle for one payment mode. The SI flag from CheckoutState swaps in the FoSI
     * availability flags for cards and UPI. The result starts as "", may be null when context is
     * null in branches that use context?.getString, and stays "" for unhandled types.
     */
    fun getPaymentModeText(context: Context?, paymentMode: PaymentMode, payuResponse: PayuResponse, isCTAVariantFlow: Boolean): String? {
        val isSIFlow = CheckoutState.isSiTransaction

        var paymentModeText: String? = ""
        when (paymentMode.type) {
            // Matched on the exact display name; any other name leaves the text empty.
            PaymentType.L1_OPTION -> {
                when (paymentMode.name) {
                    "Paytm" -> paymentModeText = context?.getString(R.string.pay_using_paytm_wallet_or_upi)
                    "Google Pay" -> paymentModeText = context?.getString(R.string.pay_directly_from_google_pay)
                    "PhonePe" -> paymentModeText = context?.getString(R.string.pay_directly_from_your_phonepe_account)
                    "LazyPay" -> paymentModeText = context?.getString(R.string.pay_directly_from_lazy_pay)
                    "Sodexo" -> paymentModeText = context?.getString(R.string.pay_directly_from_sodexo)
                }
            }

            PaymentType.CARD -> {
                // Both card kinds available gives the combined text, then debit only, then credit
                // only, and otherwise an empty string.
                paymentModeText = if ((!isSIFlow && payuResponse.isDebitCardAvailable && payuResponse.isCreditCardAvailable)
                    || (isSIFlow && payuResponse.isDebitCardAvailableFoSI && payuResponse.isCreditCardAvailableFoSI)
                ) {
                    context?.getString(R.string.pay_using_debit_card_or_credit_card)
                } else if ((!isSIFlow && payuResponse.isDebitCardAvailable) || (isSIFlow && payuResponse.isDebitCardAvailableFoSI)) {
                    context?.getString(R.string.pay_using_debit_card)
                } else if ((!isSIFlow && payuResponse.isCreditCardAvailable) || (isSIFlow && payuResponse.isCreditCardAvailableFoSI)) {
                    context?.getString(R.string.pay_using_credit_card)
                } else {
                    ""
                }
            }

            PaymentType.UPI -> {
                paymentModeText = if (isSIFlow && payuResponse.isUPIAvailableFoSI) {
                    // The four fixed app names are joined after the SI prefix as "<prefix> A, B, C
                    // or D". The loop adds a comma after the first two names, " or" after the
                    // third, and nothing after the last.
                    var upiText = context?.getString(R.string.payu_using_your_vpa_si)
                    val upiApps = arrayOf("BHIM", "Google Pay", "Paytm", "Phonepe")
                    for (i in upiApps.indices) {
                        upiText = when (i) {
                            (upiApps.size - 1) -> {
                                "$upiText ${upiApps[i]}"
                            }
                            (upiApps.size - 2) -> {
                                "$upiText ${upiApps[i]} or"
                            }
                            else -> {
                                "$upiText ${upiApps[i]},"
                            }
                        }
                    }
                    upiText
                } else if (!isSIFlow && isCTAVariantFlow && payuResponse.isUpiAvailable) {
                    // This branch requires optionDetail to hold an entry with a non-null
                    // optionList at index 1; otherwise the get or the !! throws. With more than
                    // three apps it shows three names picked at random, followed by the "any other
                    // UPI app" text.
                    if (paymentMode.optionDetail?.get(1)?.optionList?.size!! > 3) {
                        val upiOptions = (paymentMode.optionDetail?.get(1)?.optionList)?.let { pickRandomOptions(it) }
                        "${upiOptions?.get(0)?.bankName}, ${upiOptions?.get(1)?.bankName}, ${upiOptions?.get(2)?.bankName}${context?.getString(R.string.or_any_other_upi_app)}"
                    } else {
                        var upiText = ""
                        // Joins up to three app names. For A, B, C the loop builds "A, B, " and
                        // then adds the "or" text, C and the upi_app text. A single app gives just
                        // its name plus upi_app, and an empty list gives "".
                        for (i in 0 until (paymentMode.optionDetail?.get(1)?.optionList?.size ?: 0)) {
                            upiText = if (i == (paymentMode.optionDetail?.get(1)?.optionList?.size ?: 0) - 1) {
                                if (paymentMode.optionDetail != null && paymentMode.optionDetail?.get(1) != null && paymentMode.optionDetail?.get(
                                        1
                                    )?.optionList?.size == 1
                                ) {
                                    "${paymentMode.optionDetail?.get(1)?.optionList?.get(i)?.bankName}${
                                        context?.getString(R.string.upi_app)
                                    }"
                                } else {
                                    "$upiText${context?.getString(R.string.or)}${paymentMode.optionDetail?.get(1)?.optionList?.get(i)?.bankName}${
                                        context?.getString(R.string.upi_app)
                                    }"
                                }
                            } else {
                                "$upiText${paymentMode.optionDetail?.get(1)?.optionList?.get(i)?.bankName}, "
                            }
                        }
                        upiText
                    }
                } else if (!isSIFlow && isCTAVariantFlow && !payuResponse.isUpiAvailable) {
                    // When UPI is not available, index 0 of optionDetail is used instead. Unlike
                    // the branch above, the first three apps are shown in list order, not at
                    // random.
                    if (paymentMode.optionDetail?.get(0)?.optionList?.size!! > 3) {
                        buildString {
                            append(paymentMode.optionDetail?.get(0)?.optionList?.get(0)?.bankName)
                            append(", ")
                            append(paymentMode.optionDetail?.get(0)?.optionList?.get(1)?.bankName)
                            append(", ")
                            append(paymentMode.optionDetail?.get(0)?.optionList?.get(2)?.bankName)
                            append(context?.getString(R.string.or_any_other_upi_app))
                        }
                    } else {
                        var upiText = ""
                        val list = paymentMode.optionDetail?.get(0)?.optionList ?: arrayListOf()
                        for (i in list.indices) {
                            upiText = if (i == list.size - 1) {
                                if (list.size == 1) {
                                    "${list.get(i).bankName}${context?.getString(R.string.upi_app)}"
                                } else {
                                    "$upiText${context?.getString(R.string.or)}${list.get(i).bankName}${
                                        context?.getString(R.string.upi_app)
                                    }"
                                }
                            } else {
                                "$upiText${list.get(i).bankName}, "
                            }
                        }
                        upiText
                    }
                } else if (!isSIFlow && !isCTAVariantFlow && payuResponse.isUpiAvailable) {
                    // Outside the CTA variant, the plain UPI ID text is shown only when UPI is
                    // available.
                    context?.getString(R.string.payu_using_your_upi_id_or_vpa)
                } else {
                    ""
                }
            }

            PaymentType.NEFTRTGS -> {
                paymentModeText = context?.getString(R.string.payu_pay_with_neft_rtgs) ?: ""
            }

            PaymentType.NB -> {
                paymentModeText = context?.getString(R.string.pay_using_any_of)

                // The !! requires optionDetail to be non-null for net banking. Only banks not
                // marked down are counted.
                val bankList = paymentMode.optionDetail!!
                val noOfBanks = bankList.count { paymentOption -> !paymentOption.isBankDown }

                var bankCount = noOfBanks.toString()
                // Counts above ten are rounded down to a multiple of ten and marked with "+": 37
                // gives "30+", 11 gives "10+", and 10 stays "10".
                if (noOfBanks > 10) {
                    bankCount = (noOfBanks - (noOfBanks % 10)).toString() + "+"
                }
                paymentModeText = "$paymentModeText $bankCount${context?.getString(R.string.banks_supported)}"
            }

            PaymentType.EMI -> {
                // Returns "" right away without context, unlike the other branches, which fall
                // back to null text.
                if (context == null) {
                    return ""
                }

                paymentModeText = context.getString(R.string.payu_pay_in_easy_installments_with)

                // Credit with debit and cardless names all three; credit with debit names two;
                // credit alone names only credit cards, whatever cardless availability is. Debit
                // alone names debit cards, and any other case falls back to cardless EMI.
                paymentModeText = if (payuResponse.isCCEmiAvailable) {
                    if (payuResponse.isDCEmiAvailable) {
                        if (payuResponse.isCardLessEmiAvailable) {
                            "$paymentModeText credit, debit and cardless EMI"
                        } else {
                            "$paymentModeText credit and debit cards"
                        }
                    } else {
                        "$paymentModeText credit cards"
                    }
                } else if (payuResponse.isDCEmiAvailable) {
                    "$paymentModeText debit cards"
                } else {
                    "$paymentModeText cardless EMI"
                }
            }

            PaymentType.WALLET -> {
                // The !! requires optionDetail to be non-null. With more than three wallets it
                // shows three chosen at random, followed by the "and more" text.
                if (paymentMode.optionDetail?.size!! > 3) {
                    val wallets = (paymentMode.optionDetail)?.let { pickRandomOptions(it) }
                    paymentModeText = "${wallets?.get(0)?.bankName}, ${wallets?.get(1)?.bankName}, ${wallets?.get(2)?.bankName}${context?.getString(R.string.and_more)}"
                } else {
                    // Joins up to three wallet names starting from "". For A, B, C this gives "A,
                    // ", then "A, B", then "A, B" plus the "and" text plus C. For two wallets it
                    // gives "A" plus "and" plus B, and a single wallet gives just its name.
                    for (i in 0 until (paymentMode.optionDetail?.size ?: 0)) {
                        paymentModeText = when (i) {
                            ((paymentMode.optionDetail?.size ?: 0) - 1) -> {
                                if (paymentMode.optionDetail != null && paymentMode.optionDetail?.size == 1) {
                                    paymentMode.optionDetail?.get(i)?.bankName
                                } else {
                                    "$paymentModeText${context?.getString(R.string.and)}" + "${paymentMode.optionDetail?.get(i)?.bankName}"
                                }
                            }

                            ((paymentMode.optionDetail?.size ?: 0) - 2) -> {
                                "$paymentModeText${paymentMode.optionDetail?.get(i)?.bankName}"
                            }

                            else -> {
                                "$paymentModeText${paymentMode.optionDetail?.get(i)?.bankName}, "
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
        return paymentModeText
    }

    /**
     * offerType must parse as an Int, otherwise toInt throws NumberFormatException. Types 1 and 3
     * produce the plain saving text, type 2 the applied text, and any other number or a null offer
     * gives "". A discount of "1500" is shown as 1,500 through formatAmount.
     */
    fun getOfferText(offerType: String, offer: PayuOffer?): String {
        if (offer != null) {
            val offerText: String
            val offerDiscount = formatAmount(offer.discount)
            when (offerType.toInt()) {
                1, 3 -> {
                    offerText = "Save ₹${offerDiscount} on this order"
                }

                2 -> {
                    offerText = "Offer applied: Save ₹${offerDiscount} on this order"
                }

                else -> {
                    offerText = ""
                }
            }
            return offerText
        } else {
            return ""
        }
    }

    /**
     * Besides returning "", this puts "" into the map for a missing or non-String value, so the
     * caller's map is changed.
     */
    fun getStringFromMap(map: HashMap<String, Any?>, key: String): String {
        return if (map[key] is String) {
            map[key] as String
        } else {
            map[key] = ""
            ""
        }
    }

    /**
     * First picks the category list for the option's EMI type, then looks up the option's bank in
     * it by case-insensitive name. The last matching bank with a non-empty list wins, and the
     * result is an empty list when nothing matches.
     */
    fun getEmiOptionsForBank(emiOption: EMIOption): ArrayList<PaymentOption> {
        var emiList: ArrayList<PaymentOption> = arrayListOf()

        val emiOptionList = getEmiOptionList(emiOption.emiType, CheckoutState.emiOptionsList)
        if (!emiOptionList.isNullOrEmpty()) {
            emiOptionList.forEach {
                if (it.bankName.equals(emiOption.bankName, true)) {
                    val optionList = it.optionList
                    if (!optionList.isNullOrEmpty()) {
                        emiList = optionList
                    }
                }
            }
        }
        return emiList
    }

    /**
     * The EMI type selects a fixed category label, and the first entry with that bank name
     * (matched case-insensitively) supplies the list. Returns null for a null type, an empty input
     * list or no match.
     */
    fun getEmiOptionList(emiType: EmiType?, emiOptionsList: ArrayList<PaymentOption>?): ArrayList<PaymentOption>? {
        if (emiType != null && !emiOptionsList.isNullOrEmpty()) {
            val emiOptionBank = when (emiType) {
                EmiType.CARD_LESS -> "Cardless EMI"
                EmiType.CC -> "Credit Card"
                EmiType.DC -> "Debit Card"
            }
            emiOptionsList.forEach {
                if (it.bankName.equals(emiOptionBank, true)) {
                    return it.optionList
                }
            }
        }
        return null
    }

    /**
     * Returns null for a null type or no offer details. Otherwise it returns the keys of every
     * offer that lists the type, in input order and possibly empty, with duplicates kept.
     */
    fun getOfferKeysForPaymentType(paymentType: PaymentType?, offerDetails: ArrayList<PayUOfferDetails>?): ArrayList<String>? {
        if (paymentType != null && !offerDetails.isNullOrEmpty()) {
            val offerKeys = ArrayList<String>()
            offerDetails.forEach { offer ->
                if (offer.offerPaymentTypes?.contains(paymentType) == true) {
                    offerKeys.add(offer.offerKey)
                }
            }
            return offerKeys
        }
        return null
    }

    /**
     * Does nothing without a listener. It fills a map with hashString and hashName, plus postSalt
     * for split payments, and always hands the map to the listener, even when it stays empty for
     * an unknown or incomplete hash type.
     */
    fun generateHash(payuPaymentParam: PayUPaymentParams, hashGenerationListener: BaseTransactionListener?, hashRequest: BaseHashRequest) {
        if (hashGenerationListener == null) {
            return
        }

        val hashType = hashRequest.hashType
        val hashParamMap: HashMap<String, String?> = HashMap()

        when (hashType) {
            "lookup_api_hash" -> {
                val hashData = payuPaymentParam.additionalParams
                if (!hashData.isNullOrEmpty()) {
                    // The hard cast throws when the map is non-empty but lacks lookup_post_data or
                    // holds a non-String there.
                    val payload = hashData["lookup_post_data"] as String
                    hashParamMap["hashString"] = payload
                    hashParamMap["hashName"] = hashType
                }
            }
            "payment_source" -> {
                val additionalParams = payuPaymentParam.additionalParams
                if (additionalParams != null) {
                    val udf1 = additionalParams["udf1"] as? String
                    val udf2 = additionalParams["udf2"] as? String
                    val udf3 = additionalParams["udf3"] as? String
                    val udf4 = additionalParams["udf4"] as? String
                    val udf5 = additionalParams["udf5"] as? String

                    // Fields are pipe-joined in a fixed order, followed by five empty fields and a
                    // trailing pipe. A null udf renders as the text null, which is why
                    // buildPaymentParams normalising udfs to "" matters.
                    val paymentSource = (payuPaymentParam.key + "|" + payuPaymentParam.transactionId + "|" + payuPaymentParam.amount + "|" + payuPaymentParam.productInfo + "|"
                            + payuPaymentParam.firstName + "|" + payuPaymentParam.email + "|" + udf1 + "|" + udf2 + "|" + udf3 + "|" + udf4 + "|" + udf5 + "||||||")
                    hashParamMap["hashString"] = paymentSource
                    hashParamMap["hashName"] = hashType
                    if (payuPaymentParam.splitPaymentDetails != null) {
                        // The split details go into postSalt with a leading pipe rather than into
                        // hashString.
                        hashParamMap["postSalt"] = "|" + payuPaymentParam.splitPaymentDetails
                    }
                }
            }
            "si_payment_source" -> {
                val additionalParams = payuPaymentParam.additionalParams
                if (!additionalParams.isNullOrEmpty() && payuPaymentParam.payUSIParams != null) {
                    val udf1 = additionalParams["udf1"] as? String
                    val udf2 = additionalParams["udf2"] as? String
                    val udf3 = additionalParams["udf3"] as? String
                    val udf4 = additionalParams["udf4"] as? String
                    val udf5 = additionalParams["udf5"] as? String
                    // A non-empty enach_amount replaces the payment amount in this hash.
                    val enachAmount = additionalParams["enach_amount"] as? String
                    val siParam = payuPaymentParam.payUSIParams

                    val jsonObject = getSiDetails(payuPaymentParam)

                    val amount = payuPaymentParam.amount
                    // Same layout as payment_source, with the SI details JSON after the empty
                    // fields, then a pipe, then "1|" only for a free trial.
                    val siPaymentSource =
                        payuPaymentParam.key + "|" + payuPaymentParam.transactionId + "|" + (if (enachAmount.isNullOrEmpty()) amount else enachAmount) + "|" +
                                payuPaymentParam.productInfo + "|" + payuPaymentParam.firstName + "|" + payuPaymentParam.email + "|" + udf1 + "|" + udf2 + "|" + udf3 +
                                "|" + udf4 + "|" + udf5 + "||||||" + jsonObject + "|" + (if (siParam?.isFreeTrial == true) "1|" else "")

                    hashParamMap["hashString"] = siPaymentSource
                    hashParamMap["hashName"] = hashType

                    if (payuPaymentParam.splitPaymentDetails != null) {
                        hashParamMap["postSalt"] = "|" + payuPaymentParam.splitPaymentDetails
                    }
                }
            }
            else -> {
                // Every other type uses key|hashType|payload|. A null payload leaves the map
                // empty.
                val hashPayload = getHashPayload(payuPaymentParam, hashType)
                if (hashPayload != null) {
                    hashParamMap["hashString"] = payuPaymentParam.key + "|" + hashType + "|" + hashPayload + "|"
                    hashParamMap["hashName"] = hashType
                }
            }
        }
        hashGenerationListener.generateHash(hashParamMap, hashRequest)
    }

    /** The SI details that the si_payment_source hash covers, as the payment posts them. */
    fun getSiDetails(payuPaymentParam: PayUPaymentParams): JSONObject {
        // JSONObject.put with a null value adds no key, so SI fields that are null are left out of
        // the JSON.
        val siParam = payuPaymentParam.payUSIParams
        val jsonObject = JSONObject()
        jsonObject.put("billingAmount", siParam?.billingAmount)
        jsonObject.put("billingCurrency", siParam?.billingCurrency)
        jsonObject.put("billingCycle", siParam?.billingCycle)
        jsonObject.put("billingInterval", siParam?.billingInterval)
        jsonObject.put("paymentStartDate", siParam?.paymentStartDate)
        jsonObject.put("paymentEndDate", siParam?.paymentEndDate)
        // Remarks are added only when non-empty.
        if (siParam?.remarks.isNullOrEmpty().not()) {
            jsonObject.put("remarks", siParam?.remarks)
        }

        // Billing limit and rule are added only when isUPISI is the Boolean true; a string "true"
        // does not match.
        if (payuPaymentParam.additionalParams?.get("isUPISI") == true) {
            if (siParam?.billingLimit?.name.isNullOrEmpty().not()) {
                jsonObject.put("billingLimit", siParam?.billingLimit)
            }
            if (siParam?.billingRule?.name.isNullOrEmpty().not()) {
                jsonObject.put("billingRule", siParam?.billingRule)
            }
        }
        return jsonObject
    }

    /**
     * An empty map is treated like null, so the map-based types return null payloads. When the map
     * is non-empty but lacks the needed key, the hard as String cast throws.
     */
    private fun getHashPayload(payuPaymentParam: PayUPaymentParams, hashType: String): String? {
        val additionalParams = if (payuPaymentParam.additionalParams.isNullOrEmpty()) {
            null
        } else {
            payuPaymentParam.additionalParams
        }

        when (hashType) {
            "get_eligible_payment_options" -> return additionalParams?.let { it["get_eligible_payment_options"] as String }

            "payment_related_details_for_mobile_sdk" -> {
                // Uses the user credential when present, otherwise the fixed payload default.
                if (payuPaymentParam.userCredential.isNullOrEmpty().not()) {
                    return payuPaymentParam.userCredential
                }
                return "default"
            }

            "check_isDomestic" -> return additionalParams?.let { it["card_bin"] as String }

            "validateVPA" -> return additionalParams?.let { it["validateVPA"] as String }

            "eligibleBinsForEMI" -> return "default"

            "get_checkout_details" -> {
                // check_eligibility_var1 takes precedence over get_checkout_details_var1; when
                // both are empty there is no payload and no hash string.
                val checkEligibilityVar1 = additionalParams?.get("check_eligibility_var1") as? String
                val getCheckoutDetailsVar1 = additionalParams?.get("get_checkout_details_var1") as? String
                if (checkEligibilityVar1.isNullOrEmpty().not()) {
                    return checkEligibilityVar1
                } else if (getCheckoutDetailsVar1.isNullOrEmpty().not()) {
                    return getCheckoutDetailsVar1
                }
                return null
            }

            "check_offer_details" -> return additionalParams?.let { it["offerKeys"] as String }

            "delete_payment_instrument" -> {
                if (payuPaymentParam.userCredential.isNullOrEmpty().not()) {
                    return payuPaymentParam.userCredential
                }
                return "default"
            }

            "check_balance" -> return additionalParams?.let { it["check_balance_var1"] as String }

            "getBinInfo" -> return additionalParams?.let { it["var1"] as String }

            "vas_for_mobile_sdk" -> return "default"

            "getEmiAmountAccordingToInterest" -> return payuPaymentParam.amount

            else -> return null

        }
    }

    /**
     * True when any offer in CheckoutState.offerDetails lists the type; false for a null type or
     * no offers.
     */
    fun hasOffersForType(paymentType: PaymentType?): Boolean {
        var hasOffers = false

        if (paymentType != null && !CheckoutState.offerDetails.isNullOrEmpty()) {
            CheckoutState.offerDetails?.forEach { offer ->
                if (offer.offerPaymentTypes?.contains(paymentType) == true) {
                    hasOffers = true
                }
            }
        }
        return hasOffers
    }

    /**
     * Exact, case-sensitive match against CheckoutState.allowedOfferKeys; an empty key is never
     * allowed.
     */
    fun containsAllowedKey(key: String): Boolean {
        var contains = false
        if (key.isNotEmpty() && !CheckoutState.allowedOfferKeys.isNullOrEmpty()) {
            CheckoutState.allowedOfferKeys?.forEach {
                if (key == it) {
                    contains = true
                }
            }
        }
        return contains
    }

    /**
     * Examples: "0" with SI gives true, "0.5" without SI gives false, and "abc" or null give false
     * either way.
     */
    fun isValidAmount(amount: String?, isSIPayment: Boolean): Boolean {
        if (amount != null && amount.toDoubleOrNull() != null && (isSIPayment || amount.toDouble() >= 1.0)) {
            return true
        }
        return false
    }

    /**
     * Only non-domestic cards can match. The scheme name is compared case-insensitively, and a
     * null scheme never matches.
     */
    fun matchesCardScheme(supportedSchemes: ArrayList<String>?, cardBinInfo: CardBinInfo?): Boolean {
        var matchesScheme = false

        if (!supportedSchemes.isNullOrEmpty() && cardBinInfo != null) {
            supportedSchemes.forEach {
                if (cardBinInfo.isDomestic.not() && it.equals(cardBinInfo.cardScheme?.name, true)) {
                    matchesScheme = true
                }
            }
        }
        return matchesScheme
    }

    // Each rule for the same payment type lists its allowed values per key, separated by '|'
    fun isAdditionalParamsValid(additionalParams: HashMap<String, Any>): Boolean {
        // With no enforcement rules every set of params passes.
        val map = CheckoutState.enforcePaymentList
        if (map.isNullOrEmpty()) {
            return true
        }

        var conditionOk = false

        // For each param, every rule whose payment_type equals the params' payment_type sets
        // conditionOk, so the last such rule decides for that key. The loop stops at the first key
        // that fails. If no rule matches the payment type, the result stays false, and an empty
        // params map also gives false.
        loop@ for ((key, value) in additionalParams) {

            map.forEach { rule ->
                if (rule["payment_type"].isNullOrEmpty().not()) {
                    // Throws when a rule names a payment_type but the params have none.
                    if (additionalParams["payment_type"]!! == rule["payment_type"]) {
                        conditionOk = if (key != "payment_type" && rule.containsKey(key)) {
                            // Whitespace is stripped before splitting, so "A | B" allows exactly
                            // "A" and "B". A key the rule does not mention counts as allowed.
                            val ruleValue = rule.get(key)?.filterNot { it.isWhitespace() }
                            val stringValues: List<String>? = ruleValue?.split("|")
                            stringValues?.contains(value.toString()) == true
                        } else {
                            true
                        }

                    }
                }
            }
            if (conditionOk == false) {
                break@loop
            }
        }
        return conditionOk
    }

    /**
     * Parses ccTaxValue for CC cards and dcTaxValue otherwise. parseDouble throws when the value
     * is null or not numeric, so tax specification must be present whenever a card type and
     * response are given.
     */
    fun getTaxAmount(cardBinInfo: CardBinInfo, payuResponse: PayuResponse?): Double {
        return if (cardBinInfo.cardType != null && payuResponse != null) {
            if (cardBinInfo.cardType == CardType.CC) {
                java.lang.Double.parseDouble(payuResponse.taxSpecification?.ccTaxValue)
            } else {
                java.lang.Double.parseDouble(payuResponse.taxSpecification?.dcTaxValue)
            }
        } else {
            0.0
        }
    }

    /**
     * Case-insensitive; MASTERCARD and MAST both map to MAST, and DINERS and DINR both map to
     * DINR. Null or any unlisted name gives UNKNOWN.
     */
    fun toCardScheme(cardScheme: String?): CardScheme {
        return when {
            cardScheme.equals("MASTERCARD", true) -> CardScheme.MAST
            cardScheme.equals("MAST", true) -> CardScheme.MAST
            cardScheme.equals("MAES", true) -> CardScheme.MAES
            cardScheme.equals("SMAE", true) -> CardScheme.SMAE
            cardScheme.equals("VISA", true) -> CardScheme.VISA
            cardScheme.equals("AMEX", true) -> CardScheme.AMEX
            cardScheme.equals("MAES", true) -> CardScheme.MAES
            cardScheme.equals("JCB", true) -> CardScheme.JCB
            cardScheme.equals("RUPAY", true) -> CardScheme.RUPAY
            cardScheme.equals("RUPAYCC", true) -> CardScheme.RUPAYCC
            cardScheme.equals("DINR", true) -> CardScheme.DINR
            cardScheme.equals("DINERS", true) -> CardScheme.DINR
            cardScheme.equals("DISCOVER", true) -> CardScheme.DISCOVER
            else -> CardScheme.UNKNOWN
        }
    }

    /**
     * Works on a copy, so the caller's list keeps its order and size. Picks three distinct
     * positions without repeats. Needs at least three items, otherwise nextInt(0) throws
     * IllegalArgumentException; the callers only call it with more than three.
     */
    fun pickRandomOptions(arrayList: ArrayList<PaymentOption>): List<PaymentOption> {
        val random = Random()
        val list = ArrayList(arrayList)
        val randomItems: ArrayList<PaymentOption> = ArrayList()

        for (i in 0 until 3) {
            val listIndex = random.nextInt(list.size)
            randomItems.add(list[listIndex])
            list.removeAt(listIndex)
        }
        return randomItems
    }

    /**
     * Net banking counts as available only when the mode is NB and CheckoutState enables it.
     */
    fun isNetBankingAvailable(type: PaymentType?): Boolean {
        return type == PaymentType.NB && CheckoutState.isNbEnabled
    }

    /**
     * Case-insensitive bank code match. The last matching entry decides, and false is returned
     * when nothing matches or either input is empty.
     */
    fun isBankDown(bankCode: String?, banksWithCharge: ArrayList<PaymentDetails>?): Boolean {
        var isBankDown = false
        if (!banksWithCharge.isNullOrEmpty() && !bankCode.isNullOrEmpty()) {
            banksWithCharge.forEach {
                if (it.bankCode.equals(bankCode, true)) {
                    try {
                        isBankDown = it.isBankDown
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return isBankDown
    }

    /**
     * Anything other than CC, matched case-insensitively and including null or unknown text, is
     * treated as DC.
     */
    fun toCardType(cardType: String?): CardType {
        return if (cardType.equals(CardType.CC.name, true)) CardType.CC else CardType.DC
    }

    /**
     * Returns the first bin entry whose bank short name matches case-insensitively, or null for an
     * empty bank name or no match.
     */
    fun findEligibleEmiBin(issuingBank: String?, eligibleEmiBins: ArrayList<EligibleEmiBins>): EligibleEmiBins? {
        var eligibleBin: EligibleEmiBins? = null

        if (!issuingBank.isNullOrEmpty()) {
            val index = eligibleEmiBins.indexOfFirst { it.bankShortName.equals(issuingBank, true) }
            if (index != -1) {
                eligibleBin = eligibleEmiBins[index]
            }
        }
        return eligibleBin
    }

    /**
     * Returns the first user offer whose stored card token matches case-insensitively and that
     * keeps at least one offer with a non-null discount. A token match with no such offers keeps
     * the search going.
     */
    fun findUserOfferForToken(cardToken: String, offerList: ArrayList<PayuUserOffer>): PayuUserOffer? {
        if (cardToken.isNotEmpty() && offerList.isNotEmpty()) {
            for (userOffer in offerList) {
                if (userOffer.storedCard.cardToken.equals(cardToken, true)) {
                    val availableCardOffers = userOffer.availableCardOffers
                    val filteredOffers: ArrayList<PayuOffer>? = if (availableCardOffers.isNullOrEmpty()) {
                        null
                    } else {
                        availableCardOffers.filterTo(ArrayList()) { payuOffer ->
                            payuOffer.discount != null
                        }
                    }
                    if (!filteredOffers.isNullOrEmpty()) {
                        // Replaces the user offer's list in place with the filtered one, so the
                        // caller's object loses offers that have a null discount.
                        userOffer.availableCardOffers = filteredOffers
                        return userOffer
                    }
                }
            }
        }
        return null
    }

    // Groups the integer part in the Indian numbering style, e.g. 12,34,567
    fun formatAmount(amount: String?): String {
        // Example: "150000.50" splits into "150000" and "50". Reading digits from the right gives
        // three digits, then a comma every two, so the result is "1,50,000.50". "999" is returned
        // unchanged.
        if (amount.isNullOrEmpty()) {
            return ""
        }
        var mLeftAmt: String = amount
        var mRightAmt = ""
        if (amount.contains(".")) {
            val result: List<String> = amount.split(".")
            mLeftAmt = result[0]
            mRightAmt = result[1]
        }
        val mLeftAmtArray = mLeftAmt.toCharArray()
        val mReverseAmt = StringBuilder()
        var commaCount = 0
        var middleCommaCount = 0
        for (i in mLeftAmtArray.size - 1 downTo 0) {
            if (commaCount < 3) {
                mReverseAmt.append(mLeftAmtArray[i])
                commaCount++
            } else if (middleCommaCount < 2) {
                // After the first three digits, middleCommaCount alternates between 0 and 1,
                // putting a comma before each odd-numbered digit of the remaining group.
                if (middleCommaCount == 0) {
                    mReverseAmt.append(",")
                    mReverseAmt.append(mLeftAmtArray[i])
                    middleCommaCount++
                } else {
                    mReverseAmt.append(mLeftAmtArray[i])
                    middleCommaCount = 0
                }
            }
        }
        return if (mRightAmt.isEmpty()) {
            mReverseAmt.reverse().toString()
        } else {
            val mRupee = StringBuilder()
            mRupee.append(mReverseAmt.reverse().toString())
            mRupee.append('.')
            mRupee.append(mRightAmt)
            mRupee.toString()
        }
    }

    /**
     * Loads the class through this object's class loader without initialising it. A failed load,
     * for example ClassNotFoundException, is printed and gives false, and a null or empty name
     * gives false.
     */
    fun isClassAvailable(className: String?): Boolean {
        try {
            className?.let {
                if (it.isNotEmpty()) {
                    PaymentUtils::class.java.classLoader?.loadClass(className)
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    /**
     * Case-insensitive bank code search; false for an empty code or an empty list.
     */
    fun hasBank(targetBankCode: String, banks: ArrayList<PaymentDetails>): Boolean {
        var hasBank = false
        if (targetBankCode.isNotEmpty() && banks.isNotEmpty()) {
            banks.forEach {
                if (it.bankCode.equals(targetBankCode, true)) {
                    hasBank = true
                }
            }
        }
        return hasBank
    }

    /**
     * Case-sensitive suffix match against a fixed list of handles: "abc@upi" passes but "abc@UPI"
     * does not.
     */
    fun isUpiVpa(input: String): Boolean {
        val vpaList = arrayOf("@paytm", "@upi", "@axl", "@ibl", "@ybl", "@okhdfcbank", "@okaxis")
        for (vpa in vpaList) {
            if (input.endsWith(vpa)) return true
        }
        return false
    }

    fun hasOfferAllowedOn(offerType: String, offers: ArrayList<PayuOffer>): Boolean {
        if (offers.isEmpty()) {
            return false
        }
        offers.forEach {
            // Counts only offers with a non-empty status other than "0" whose allowedOn text
            // contains the offer type as a substring.
            if (it.status != null && it.status.isNotEmpty() && !it.status.equals("0", true) &&
                !it.allowedOn.isNullOrEmpty() && it.allowedOn.contains(offerType)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    fun isNotEmpty(string: String?): Boolean {
        return !string.isNullOrEmpty()
    }

    /**
     * Returns true when the string is non-empty and URLEncoder can encode it as UTF-8.
     */
    fun isValidUrl(string: String?): Boolean {
        if (!string.isNullOrEmpty()) {
            try {
                URLEncoder.encode(string, "UTF-8")
                return true
            } catch (exception: UnsupportedEncodingException) {
                // do nothing
            }
        }
        return false
    }
}
