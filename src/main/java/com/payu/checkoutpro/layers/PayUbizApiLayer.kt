/*
 * Implements the checkout API layer on top of the PayU India SDK. Each operation either answers
 * from cached CheckoutState data or builds a request object and passes it to
 * resolveFromAdditionalParams. That method takes a precomputed hash from additionalParams or
 * delegates hashing. One PaymentParams, payuBizparams, is built in init and then changed by later
 * calls (amount, card bin, card token, phone), so a value written by one call persists into the
 * next. Many calls also write named entries into the merchant's additionalParams before hashing.
 * Lookup and payment coordinate through MCP state: while a lookup is in progress, makePayment
 * parks its model, and resetMcpFlags clears that state.
 */
package com.payu.checkoutpro.layers

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.payu.assetprovider.AssetManager
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuToolbar
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.checkoutpro.models.BaseHashRequest
import com.payu.checkoutpro.models.CardBinInfoRequest
import com.payu.checkoutpro.models.CheckoutDetailsRequest
import com.payu.checkoutpro.models.DeleteSavedOptionRequest
import com.payu.checkoutpro.models.EligibilityRequest
import com.payu.checkoutpro.models.EmiDetailsRequest
import com.payu.checkoutpro.models.EnforcedStateBuilder
import com.payu.checkoutpro.models.IfscDetailsHandler
import com.payu.checkoutpro.models.LookupRequestHandler
import com.payu.checkoutpro.models.MakePayment
import com.payu.checkoutpro.models.PayUCheckoutProConfig
import com.payu.checkoutpro.models.PaymentOptionsRequest
import com.payu.checkoutpro.models.TemplateErrorCallback
import com.payu.checkoutpro.models.TemplateFetchCallback
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.india.Model.CheckoutFilter
import com.payu.india.Model.CustomerDetails
import com.payu.india.Model.GetCheckoutDetailsRequest
import com.payu.india.Model.GetTransactionDetails
import com.payu.india.Model.PayuResponse
import com.payu.india.Model.Usecase
import com.payu.india.Payu.Payu
import com.payu.india.Tasks.FetchIFSCDetailsTask
import com.payu.paymentparamhelper.PaymentParams
import com.payu.ui.SdkUiInitializer
import java.util.ArrayList
import java.util.Locale
import org.json.JSONObject

class PayUbizApiLayer constructor(
    context: Activity,
    payUPaymentParams: PayUPaymentParams,
    payUCheckoutProConfig: PayUCheckoutProConfig
) : BaseApiLayer(payUPaymentParams, payUCheckoutProConfig) {

    /**
     * Replaced by connectListener, so image loading and payment requests use whichever Activity
     * was connected last.
     */
    var context: Activity
    var payUCheckoutProConfig: PayUCheckoutProConfig
    /**
     * Null until connectListener runs; each request captures the value current when it is built,
     * so requests built earlier hold null.
     */
    internal var baseTransactionListener: BaseTransactionListener? = null
    /**
     * Kept so that an emiDetails call made while a fetch is running can redirect that fetch's
     * listener instead of starting another fetch.
     */
    private var emiDetailsFetcher: EmiDetailsRequest? = null
    internal var isEligibleBinsApiResponseReceived = false
    internal var isEmiDetailsApiInProgress = false
    /**
     * While true, makePayment stores its arguments in mcpPaymentModel and mcpToolbar instead of
     * paying; this class only reads and resets the flag.
     */
    internal var isLookupApiInProgress = false
    internal var isMakePaymentCalled = false
    internal var mcpPaymentModel: PaymentModel? = null
    internal var mcpToolbar: PayuToolbar? = null

    /**
     * Shared by every request built here; later methods overwrite amount, cardBin, cardToken and
     * phone on it, and those values stay until they are overwritten again.
     */
    internal val payuBizparams: PaymentParams

    init {
        this.payUCheckoutProConfig = payUCheckoutProConfig
        this.context = context
        // Payu.setInstance runs before buildPaymentParams, which receives the same Activity;
        // setStateFields writes process-wide CheckoutState, so a later instance overwrites these
        // values.
        Payu.setInstance(context)
        setStateFields(payUPaymentParams, this.payUCheckoutProConfig)
        payuBizparams = PaymentUtils.buildPaymentParams(payUPaymentParams, context)
    }

    /**
     * Delegates to the primary constructor with a newly constructed PayUCheckoutProConfig.
     */
    constructor(
        context: Activity, payuPaymentParams: PayUPaymentParams
    ) : this(context, payuPaymentParams, PayUCheckoutProConfig())

    private fun setStateFields(payUPaymentParams: PayUPaymentParams, payUCheckoutProConfig: PayUCheckoutProConfig) {
        // A transaction counts as SI whenever payUSIParams is present; verifyEligibilityAPI reads
        // this flag back from CheckoutState.
        CheckoutState.isSiTransaction = payUPaymentParams.payUSIParams != null
        CheckoutState.enforcePaymentList = payUCheckoutProConfig.enforcePaymentList
    }

    /**
     * Helper method to resolve the hash either from additionalParams or through a generateHash call.
     */
    fun resolveFromAdditionalParams(baseApiObject: BaseHashRequest) {
        // The request's commandName doubles as the additionalParams key for a precomputed hash;
        // only a String value counts, so a missing or non-String entry falls through to
        // generateHash.
        val commandName = baseApiObject.commandName
        val additionalParams = payUPaymentParams.additionalParams
        var hashValue: String? = null
        if (additionalParams != null) {
            if (additionalParams.isNotEmpty()) {
                if (additionalParams.containsKey(commandName)) {
                    val value = additionalParams[commandName]
                    if (value is String) {
                        hashValue = value
                    }
                }
            }
        }
        // A precomputed hash is delivered to the request at once; otherwise hashing is delegated
        // to PaymentUtils with the current transaction listener.
        if (hashValue == null) {
            PaymentUtils.generateHash(payUPaymentParams, baseTransactionListener, baseApiObject)
        } else {
            baseApiObject.onHashGenerated(hashValue)
        }
    }

    override fun callLookupApi(
        cardOption: CardOption, onLookupApiListener: OnLookupApiListener
    ) {
        // A null or empty params map is replaced by a local HashMap, so the key written below
        // reaches the merchant's map only when that map already had entries.
        var additionalParams: HashMap<String, Any>? = payUPaymentParams.additionalParams
        if (additionalParams == null || additionalParams.isEmpty()) {
            additionalParams = HashMap()
        }
        var mcpAccessKey: String
        // A missing or non-String access key becomes empty, and an empty key skips the lookup
        // request below.
        val maKey: Any? = additionalParams["merchantAccessKey"]
        if (maKey is String) {
            mcpAccessKey = maKey
        } else {
            mcpAccessKey = ""
            additionalParams["merchantAccessKey"] = mcpAccessKey
        }
        // Clears any earlier lookup response and any payment parked by makePayment before deciding
        // whether a new lookup runs.
        resetMcpFlags()
        val callMcpApi = "INR".isNotEmpty() && mcpAccessKey.isNotEmpty()
        if (callMcpApi) {
            // The amount comes from SdkUiInitializer.apiLayer, not from this instance. For
            // example, "100.00" plus an additional charge of 2.5 gives 102.5, and a missing charge
            // adds 0.0, as in LookupRequestHandler. If the amount does not parse, totalAmount
            // stays null and the post data ends in "null".
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            var totalAmount: Double? = null
            if (amount != null) {
                val additionalCharge = cardOption.cardBinInfo?.additionalCharge
                totalAmount = amount + (additionalCharge ?: 0.0)
            }
            // The current time in milliseconds serves as the lookup transaction id and is also
            // part of the hashed post data; for example, txnId "123" with a total of 102.5 gives
            // "INR123102.5".
            val txnId = System.currentTimeMillis().toString()
            payUPaymentParams.additionalParams?.put("lookup_post_data", "INR" + txnId + totalAmount)
            val lookupBaseObject = LookupRequestHandler(
                payuBizparams, baseTransactionListener, this, txnId,
                cardOption, mcpAccessKey, "INR", onLookupApiListener
            )
            resolveFromAdditionalParams(lookupBaseObject)
        } else {
            // With no access key, no request is made; the listener is told that the lookup step
            // finished so its flow continues.
            onLookupApiListener.showProgressDialog(false)
            onLookupApiListener.onLookupApiCalled()
        }
    }

    fun checkBalanceForSodexoApiObject(
        payuResponse: PayuResponse, onFetchPaymentOptionsListener: OnFetchPaymentOptionsListener
    ) {
        val additionalParams = payUPaymentParams.additionalParams
        // The balance is fetched only when the response reports Sodexo as available and
        // SodexoSourceId is present and non-blank; otherwise the listener gets no callback.
        if (payuResponse.isSodexoAvailable && additionalParams != null && additionalParams.containsKey("SodexoSourceId") && additionalParams["SodexoSourceId"].toString()
                .isNotBlank()
        ) {
            getBalanceFromSodexo(onFetchPaymentOptionsListener)
        }
    }

    fun fetchCheckoutDetails(
        payuResponse: PayuResponse?,
        onFetchPaymentOptionsListener: OnFetchPaymentOptionsListener
    ) {
        // A single call asks for eligibility, down status, additional charges, extended details,
        // tax specification and merchant details.
        val request = Usecase.Builder().setCheckCustomerEligibility(true).shouldCheckDownStatus(true)
            .shouldGetAdditionalCharges(true).shouldGetExtendedPaymentDetails(true).shouldGetTaxSpecification(true).shouldGetMerchantDetails(true)
            .build()

        val getTransactionDetails = GetTransactionDetails.Builder().setAmount(payuBizparams.amount.toDouble()).build()
        val customerDetails = CustomerDetails.Builder().setMobile(payUPaymentParams.phone).build()
        val getCheckoutDetailsRequest =
            GetCheckoutDetailsRequest.Builder().setUsecase(request).setCustomerDetails(customerDetails)
                .setTransactionDetails(getTransactionDetails).build()
        val prepareJSON = getCheckoutDetailsRequest.prepareJSON()

        // The same JSON is stored under get_checkout_details_var1 before hashing and is also
        // passed to the request; when additionalParams is null, only the request carries it.
        payUPaymentParams.additionalParams?.put("get_checkout_details_var1", prepareJSON)

        val baseApiObject = CheckoutDetailsRequest(
            payuResponse, this, payuBizparams, prepareJSON, onFetchPaymentOptionsListener
        )
        resolveFromAdditionalParams(baseApiObject)
    }

    override fun checkOfferDetails(
        paymentOption: PaymentOption,
        onCheckOfferDetailsListener: OnCheckOfferDetailsListener
    ) {
        val isStoredCardsFetch = paymentOption is SavedCardOption

        // When isNetBankingAvailable holds for a non-saved option, the answer comes from the
        // cached moreOptionsList with no network call; if no matching mode is found, the listener
        // gets no callback at all.
        if (!isStoredCardsFetch && PaymentUtils.isNetBankingAvailable(paymentOption.paymentType)) {
            val paymentMode =
                PaymentUtils.findPaymentMode(CheckoutState.moreOptionsList, paymentOption.paymentType)
            paymentMode?.let {
                onCheckOfferDetailsListener.showProgressDialog(false)
                onCheckOfferDetailsListener.onOfferDetailsReceived(it)
            }
            return
        }
        val paymentType = paymentOption.paymentType
        val offers = filterOffersForOption(paymentType)
        val optionType = getOptionType(isStoredCardsFetch, paymentOption is CardOption)
        // Saved cards use the user credentials as the instrument; cards use the card number, and
        // other options use the payment type name, for example "WALLET".
        var paymentInstrument = payuBizparams.userCredentials
        if (!isStoredCardsFetch) {
            paymentInstrument =
                if (paymentOption is CardOption) paymentOption.cardNumber else paymentOption.paymentType.name
        }

        // With no matching offer or an empty instrument, no request is made and the listener
        // receives no callback.
        if (offers != null && offers.isNotEmpty()) {
            if (paymentInstrument.isNotEmpty()) {
                // Offer keys are joined with commas before hashing; for example, ["A","B"] gives
                // "A,B".
                payUPaymentParams.additionalParams?.put(
                    "offerKeys", TextUtils.join(",", offers)
                )

                val errorCallback = TemplateErrorCallback(
                    payuBizparams, onCheckOfferDetailsListener,
                    offers, optionType.toString(), paymentInstrument
                )
                resolveFromAdditionalParams(errorCallback)
            }
        }
    }

    /**
     * isStoredCardsFetch is tested first, so a saved card yields 2 even when isCreditCard is also
     * true.
     */
    private fun getOptionType(isStoredCardsFetch: Boolean, isCreditCard: Boolean): Int {
        return when {
            isStoredCardsFetch -> {
                //stored card flow
                //1 - card, 2 - saved card, 3 - other options
                2
            }
            isCreditCard -> 1
            else -> {
                3
            }
        }
    }

    /**
     * Returns null when paymentType is null or no offers are configured, and an empty list when
     * none match; keys keep config order, and duplicates are kept.
     */
    private fun filterOffersForOption(paymentType: PaymentType?): ArrayList<String>? {
        var offers: ArrayList<String>? = null
        val payUOfferDetailsList = payUCheckoutProConfig.offerDetails
        if (paymentType != null && payUOfferDetailsList != null && payUOfferDetailsList.isNotEmpty()) {
            offers = ArrayList()
            for (offerDetails in payUOfferDetailsList) {
                if (offerDetails.offerPaymentTypes != null && offerDetails.offerPaymentTypes!!.contains(
                        paymentType
                    )
                ) {
                    offers.add(offerDetails.offerKey)
                }
            }
        }
        return offers
    }

    override fun connectListener(
        context: Activity,
        baseTransactionListener: BaseTransactionListener
    ) {
        // Requests capture the listener when they are built, so this must run before any call that
        // needs it.
        this.baseTransactionListener = baseTransactionListener
        this.context = context
    }

    override fun deleteSavedOption(
        paymentOption: PaymentOption,
        onDeleteSavedOptionListener: OnDeleteSavedOptionListener
    ) {
        // Only CARD options are handled, and they must be SavedCardOption or the cast throws
        // ClassCastException; other types return with no callback.
        val type = paymentOption.paymentType
        if (type != null) {
            when (type) {
                PaymentType.CARD -> {
                    val savedCardOption = paymentOption as SavedCardOption
                    // The token stays on the shared payuBizparams after the call, until another
                    // call overwrites it.
                    payuBizparams.cardToken = savedCardOption.cardToken
                    val baseApiObject = DeleteSavedOptionRequest(payuBizparams, onDeleteSavedOptionListener)
                    resolveFromAdditionalParams(baseApiObject)
                }
                else -> {
                }
            }
        }
    }

    override fun emiDetails(emiDetailsListener: OnEmiDetailsListener?) {
        // Cached results come first, then an in-flight fetch is joined, and only otherwise does a
        // new request start.
        when {
            isEligibleBinsApiResponseReceived -> {
                val emiOptions = CheckoutState.emiOptionsList
                // A null cached list or a null listener produces no callback.
                if (emiOptions != null && emiDetailsListener != null) {
                    emiDetailsListener.emiDetailsReceived(emiOptions)
                }
            }
            isEmiDetailsApiInProgress -> {
                emiDetailsListener?.showProgressDialog(true)
                // Replaces the listener stored on the running request, so the newest caller is the
                // one that request holds.
                emiDetailsFetcher?.emiDetailsListener = emiDetailsListener
            }
            // Reached only when neither flag is set; the new request is kept in emiDetailsFetcher
            // so later calls can join it.
            !isEligibleBinsApiResponseReceived -> {
                emiDetailsFetcher = EmiDetailsRequest(payuBizparams, emiDetailsListener, this)
                resolveFromAdditionalParams(emiDetailsFetcher!!)
            }
        }
    }

    override fun fetchIFSCDetails(ifscCode: String, onIFSCDetailsListener: OnIFSCDetailsListener) {
        // The progress dialog is shown before the task starts; an exception thrown while starting
        // it is reported through the handler with its message.
        val task = IfscDetailsHandler(ifscCode, onIFSCDetailsListener)
        onIFSCDetailsListener.showProgressDialog(true)
        try {
            FetchIFSCDetailsTask(task).execute(task.ifscCode)
        } catch (e: Exception) {
            task.sendErrorResponse(e.message)
        }
    }

    override fun fetchPaymentOptions(onFetchPaymentOptionsListener: OnFetchPaymentOptionsListener) {
        // Additional params are parsed into CheckoutState before the request is built, so the
        // parsed form reflects the map at this moment.
        CheckoutState.parsedAdditionalParams = CheckoutState.parseAdditionalParams(payUPaymentParams.additionalParams)
        resolveFromAdditionalParams(PaymentOptionsRequest(payuBizparams, onFetchPaymentOptionsListener, this))
    }

    fun fetchStoredCardsOffers(
        payuResponse: PayuResponse?,
        listener: OnFetchPaymentOptionsListener
    ) {
        // Every branch ends by hiding progress and publishing the cached quick and more options;
        // when card offers exist, this waits for the offer call, and success and error both lead
        // to the same result.
        if (payuResponse != null && payuResponse.isStoredCardsAvailable) {
            val hasOffersForCards = PaymentUtils.hasOffersForType(PaymentType.CARD)
            if (hasOffersForCards) {
                // An empty SavedCardOption of type CARD sends checkOfferDetails down the
                // stored-card path, which uses the user credentials as the instrument.
                val savedCardOption = SavedCardOption()
                savedCardOption.paymentType = PaymentType.CARD
                checkOfferDetails(savedCardOption, object : OnCheckOfferDetailsListener {
                    override fun onOfferDetailsReceived(paymentModes: PaymentMode?) {
                        listener.showProgressDialog(false)
                        showQuickOption(listener)
                    }

                    override fun onError(errorResponse: ErrorResponse?) {
                        listener.showProgressDialog(false)
                        showQuickOption(listener)
                    }

                    override fun showProgressDialog(isFetching: Boolean) {
                        listener.showProgressDialog(isFetching)
                    }
                })
            } else {
                listener.showProgressDialog(false)
                showQuickOption(listener)
            }
        } else {
            listener.showProgressDialog(false)
            showQuickOption(listener)
        }
    }

    override fun getBalanceFromSodexo(onFetchPaymentOptionsListener: OnFetchPaymentOptionsListener) {
        val jsonOut = JSONObject()
        // A source id of abc gives {"sodexoSourceId":"abc"}; when additionalParams is null, the
        // value becomes the string "null".
        jsonOut.put(
            "sodexoSourceId", payUPaymentParams.additionalParams?.get("SodexoSourceId").toString()
        )
        val sodexoSourceId = jsonOut.toString()
        // The JSON string is both stored under check_balance_var1 and passed to the callback.
        payUPaymentParams.additionalParams?.put("check_balance_var1", sodexoSourceId)
        val baseApiObject = TemplateFetchCallback(
            payuBizparams,
            onFetchPaymentOptionsListener, sodexoSourceId, this
        )
        resolveFromAdditionalParams(baseApiObject)
    }

    override fun getCardBinInfo(cardBin: String, onCardBinInfoListener: OnCardBinInfoListener) {
        // matches needs the whole string to be 6375 followed by at least one digit, so "637512"
        // takes this local path and "6375" alone does not.
        if (Regex("^6375[\\d]+").matches(cardBin)) {
            val sodexoBinInfo = CardBinInfo()
            sodexoBinInfo.cardScheme = CardScheme.SODEXO
            // Additional charge and GST come from the cached payuResponse; when it or those fields
            // are missing, CardBinInfo keeps its defaults, and a non-numeric tax value is ignored.
            if (CheckoutState.payuResponse?.mealCard != null) {
                sodexoBinInfo.additionalCharge = PaymentUtils.getBankAdditionalCharge(
                    "SODEXO", CheckoutState.payuResponse!!.mealCard
                )
            }

            if (CheckoutState.payuResponse?.taxSpecification != null) {
                val sodexoGst =
                    CheckoutState.payuResponse?.taxSpecification!!.mealCardTaxValue?.toDoubleOrNull()
                sodexoGst?.let { sodexoBinInfo.gst = it }
            }
            sodexoBinInfo.isBankDown = CheckoutState.isBankDown(CheckoutState.payuResponse)
            // No network call is made; the listener is answered synchronously.
            onCardBinInfoListener.onCardBinInfo(sodexoBinInfo)
        } else {
            // Other bins go to the server: var1 is set to "1", MCP state is cleared, and the bin
            // is written to the shared params before the request is built.
            payUPaymentParams.additionalParams?.put("var1", "1")
            resetMcpFlags()
            payuBizparams.cardBin = cardBin
            val getRupayBinApiObject = CardBinInfoRequest(
                context.applicationContext, payuBizparams,
                onCardBinInfoListener, payUPaymentParams.payUSIParams != null
            )
            resolveFromAdditionalParams(getRupayBinApiObject)
        }
    }

    override fun getEnforcedState(): PaymentState? {
        val enforcePaymentList = payUCheckoutProConfig.enforcePaymentList
        var paymentFlowState: PaymentState? = null
        // Returns null when no enforced list is configured.
        if (enforcePaymentList != null && enforcePaymentList.isNotEmpty()) {
            val stateBuilder = EnforcedStateBuilder(payUCheckoutProConfig.enforcePaymentList)
            // chain the two handlers and resolve the state from the first one
            val firstHandler = stateBuilder.firstHandler
            firstHandler.nextHandler = stateBuilder.secondHandler
            // Clearing the second handler's successor ends the chain, so resolution consults at
            // most these two handlers.
            stateBuilder.secondHandler.nextHandler = null
            paymentFlowState = firstHandler.resolveState()
        }
        return paymentFlowState
    }

    override fun getImageForPaymentOption(
        imageParam: ImageParam,
        onFetchImageListener: OnFetchImageListener
    ) {
        // Sources are tried in order: explicit image key, card scheme, UPI intent app, EMI bank,
        // then a bankCode in otherParams; the first that applies returns.
        var imageUrl = imageParam.imageKey
        if (imageUrl != null) {
            AssetManager.getInstance(context)
                .get(
                    imageUrl.lowercase(Locale.getDefault()),
                    imageParam.defaultDrawable,
                    DefaultImageCallback(onFetchImageListener)
                )
            return
        }
        if (imageParam.isCardScheme) {
            val cardOption = imageParam.paymentOption as CardOption
            var cardScheme: String? = null
            // The scheme's enum name is lowercased to form the asset key; for example, VISA
            // becomes "visa".
            cardOption.cardBinInfo?.cardScheme?.let {
                cardScheme = it.name
            }
            AssetManager.getInstance(context)
                .get(cardScheme.orEmpty().lowercase(Locale.getDefault()), imageParam.defaultDrawable, CardSchemeImageCallback(onFetchImageListener))
            return
        }
        if (imageParam.paymentOption.paymentType != null) {
            when (imageParam.paymentOption.paymentType) {
                PaymentType.UPI_INTENT -> {
                    val upiOption = imageParam.paymentOption as UPIOption
                    context?.let {
                        // L1 options carry the UPI app name as the asset key
                        val additionalParams = imageParam.paymentOption.otherParams as? HashMap<*, *>?
                        if (additionalParams != null && additionalParams.containsKey("isL1Option") &&
                            additionalParams.containsKey("upiAppName")
                        ) {
                            // The app name is used as the key exactly as given, without
                            // lowercasing; a non-String name falls through to the installed app
                            // icon.
                            val upiAppName = additionalParams["upiAppName"]
                            if (upiAppName is String) {
                                    AssetManager.getInstance(context).get(
                                        upiAppName,
                                        imageParam.defaultDrawable,
                                        UpiAppImageCallback(onFetchImageListener)
                                    )
                                return
                            }
                        }
                        // else, get app icon from package name
                        var bitmap: Bitmap? = null
                        // Any exception, such as a package that is not installed, falls back to
                        // the default drawable.
                        try {
                            it.applicationContext?.let {
                                // use the device's installed app icon
                                bitmap =
                                    it.packageManager.getApplicationIcon(upiOption.packageName).toBitmap()
                            }
                        } catch (e: Exception) {
                            AppCompatResources.getDrawable(it, imageParam.defaultDrawable)
                                ?.let {
                                    bitmap = it.toBitmap()
                                }
                        }
                        // When neither the app icon nor the default drawable yields a bitmap, the
                        // listener is not called.
                        bitmap?.let { onFetchImageListener.onImageGenerated(it) }
                    }
                    return
                }
                PaymentType.EMI -> {
                    // The cast requires EMI options to be EMIOption; the bank short name is
                    // lowercased to form the key.
                    val emiOption = imageParam.paymentOption as EMIOption
                    AssetManager.getInstance(context)
                        .get(
                            emiOption.bankShortName.lowercase(Locale.getDefault()),
                            imageParam.defaultDrawable,
                            EmiImageCallback(onFetchImageListener)
                        )
                    return
                }
                else -> {
                }
            }
        }
        // Reached by options with no other route; a missing or non-String bankCode ends with no
        // callback.
        val additionalParams = imageParam.paymentOption.otherParams as? HashMap<*, *>?
        if (additionalParams != null && additionalParams.containsKey("bankCode")) {
            val bankCode = additionalParams["bankCode"]
            if (bankCode is String) {
                setPaymentInstrumentImage(bankCode, imageParam, onFetchImageListener)
            }
        }
    }

    override fun makePayment(paymentModel: PaymentModel, toolbar: PayuToolbar?) {
        // Set before the lookup check, so a parked payment is also marked as requested.
        isMakePaymentCalled = true

        // While a lookup runs, the model and toolbar are parked and the progress dialog is shown;
        // resetMcpFlags discards them.
        if (isLookupApiInProgress) {
            baseTransactionListener?.showProgressDialog(true)
            mcpPaymentModel = paymentModel
            mcpToolbar = toolbar
            return
        }

        val paymentFlowState = PaymentUtils.resolvePaymentFlowState(paymentModel)

        // A non-null flow state means another screen must run first, so the model is sent to the
        // UI instead of paying.
        if (paymentFlowState != null) {
            paymentModel.paymentFlowState = paymentFlowState
            baseTransactionListener?.loadNextState(paymentModel)
            return
        }

        // Every payment starts from the merchant's amount, which an earlier SI net-banking
        // payment below set to "0.0" and hashed as enach_amount.
        payuBizparams.amount = payUPaymentParams.amount
        payUPaymentParams.additionalParams?.remove("enach_amount")
        val createAndMakePayment = MakePayment(payuBizparams, baseTransactionListener, this)

        createAndMakePayment.context = context
        createAndMakePayment.paymentType = paymentModel.paymentOption?.paymentType
        createAndMakePayment.paymentOption = paymentModel.paymentOption
        // An EMI option with a non-empty phone number overrides the phone on the payment's params.
        val emiOption = createAndMakePayment.paymentOption as? EMIOption
        if (emiOption != null) {
            val phone = emiOption.phoneNumber
            if (phone != null && phone.isNotEmpty()) {
                createAndMakePayment.payuPaymentParams.phone = emiOption.phoneNumber
            }
        }

        // The toolbar is attached only when the config enables showCbToolbar.
        if (payUCheckoutProConfig.showCbToolbar) {
            createAndMakePayment.payuToolbar = toolbar
        }

        if (payUPaymentParams.payUSIParams != null && createAndMakePayment.paymentOption?.paymentType == PaymentType.UPI) {
            // isUPISI is stored as a Boolean, and nothing in this class removes it.
            payUPaymentParams.additionalParams?.put("isUPISI", true)
        }

        if (payUPaymentParams.payUSIParams != null && createAndMakePayment.paymentOption?.paymentType == PaymentType.NB) {
            // For SI net banking the amount is forced to "0.0" on the shared payuBizparams and is
            // also hashed as enach_amount, both until the next payment.
            payuBizparams.amount = "0.0"
            payUPaymentParams.additionalParams?.put("enach_amount", payuBizparams.amount)
        }

        resolveFromAdditionalParams(createAndMakePayment)
    }

    override fun reset() {
        // After this, emiDetails starts a new request, since both EMI flags are false.
        isEligibleBinsApiResponseReceived = false
        isEmiDetailsApiInProgress = false
        CheckoutState.isDataCached = false
        CheckoutState.quickOptionsList = null
        CheckoutState.moreOptionsList = null
        CheckoutState.cachedApiData = null
        CheckoutState.payuResponse = null
        CheckoutState.parsedAdditionalParams = null
        resetMcpFlags()
    }

    fun resetMcpFlags() {
        // Drops the lookup response and any payment parked by makePayment, so nothing parked
        // survives.
        CheckoutState.mcpLookupResponse = null
        isLookupApiInProgress = false
        isMakePaymentCalled = false
        mcpPaymentModel = null
        mcpToolbar = null
    }

    fun setPaymentInstrumentImage(
        bankName: String,
        imageParam: ImageParam,
        onFetchImageListener: OnFetchImageListener
    ) {
        // The key is lowercased with the default locale, like the other asset lookups here.
        AssetManager.getInstance(context)
            .get(bankName.lowercase(Locale.getDefault()), imageParam.defaultDrawable, BankImageCallback(onFetchImageListener))
    }

    /**
     * Synchronized on this instance so that two callers' option callbacks cannot interleave; quick
     * options are always delivered before more options.
     */
    @Synchronized
    fun showQuickOption(onFetchPaymentOptionsListener: OnFetchPaymentOptionsListener) {
        onFetchPaymentOptionsListener.onQuickOptionsFetched(
            CheckoutState.quickOptionsList,
            false
        )
        onFetchPaymentOptionsListener.onMoreOptionsFetched(CheckoutState.moreOptionsList)
    }

    override fun verifyEligibilityAPI(
        paymentOption: PaymentOption,
        verifyServiceListener: VerifyServiceListener
    ) {
        // Only the EMI branch sets this; other types pass null to the request.
        var additionalParamValue: String? = null

        val paymentType: PaymentType? = paymentOption.paymentType
        when (paymentType) {
            PaymentType.UPI -> {
                val upiOption = paymentOption as UPIOption
                // In an SI transaction, a UPI option whose value is not a VPA is rejected at once
                // with status false, without hashing or a request.
                if (!PaymentUtils.isUpiVpa(upiOption.vpa) && CheckoutState.isSiTransaction) {
                    verifyServiceListener.eligibilityDetails(ApiResponse()
                        .apply { status = false })
                    return
                }
                val additionalParams = payUPaymentParams.additionalParams
                additionalParams?.put("validateVPA", upiOption.vpa)
            }
            PaymentType.EMI -> {
                val emiOption = paymentOption as EMIOption
                // subType and emiCode are read from otherParams; the String? casts throw
                // ClassCastException if a returned value is not a String.
                val emiSubType = PaymentUtils.getMapValue(
                    "subType", emiOption.otherParams as? HashMap<String, Any?>
                ) as String?
                val emiCode = PaymentUtils.getMapValue(
                    "emiCode", emiOption.otherParams as? HashMap<String, Any?>
                ) as String?

                val checkoutDetailsRequest = GetCheckoutDetailsRequest.Builder()
                    .setUsecase(
                        Usecase.Builder().shouldGetTaxSpecification(true)
                            .setCheckCustomerEligibility(true).build()
                    )
                    .setCustomerDetails(
                        CustomerDetails.Builder().setMobile(emiOption.phoneNumber)
                            .build()
                    )
                    .setCheckoutFilter(
                        CheckoutFilter.Builder()
                            .setPaymentOptionName("emi")
                            .setPaymentOptionType(emiSubType)
                            .setPaymentOptionValue(emiCode).build()
                    )
                    .setTransactionDetails(
                        GetTransactionDetails.Builder()
                            .setAmount(payuBizparams.amount.toDouble()).build()
                    )
                    .build()

                // The JSON is both passed to the request and stored under check_eligibility_var1.
                val prepareJSON = checkoutDetailsRequest.prepareJSON()
                additionalParamValue = prepareJSON

                payUPaymentParams.additionalParams?.put("check_eligibility_var1", prepareJSON)
            }
            PaymentType.WALLET -> {
                val walletOption = paymentOption as WalletOption
                // The wallet phone is written to the shared params and stays there for later
                // calls.
                payuBizparams.phone = walletOption.phoneNumber
                val additionalParams = payUPaymentParams.additionalParams
                if (additionalParams != null) {
                    var valueForAdditionalParamKey = ""
                    payuBizparams?.let { paymentParams ->
                        val jsonForGetEligibleOptions =
                            JSONObject().apply {
                                put("amount", paymentParams.amount)
                                put("txnid", paymentParams.txnId)
                                // trim removes spaces and control characters from both ends; the
                                // amount, txnid, phone and first name all come from the shared
                                // params.
                                put("mobile_number", paymentParams.phone.toString().trim { it <= ' ' })
                                put("first_name", paymentParams.firstName)
                                put("bankCode", "OLAM")
                                put("email", "")
                                put("last_name", "")
                            }.toString()
                        valueForAdditionalParamKey = jsonForGetEligibleOptions
                    }
                    // Stored only when additionalParams exists; unlike the EMI case, this JSON is
                    // not passed to the request.
                    additionalParams["get_eligible_payment_options"] =
                        valueForAdditionalParamKey
                }
            }
            else -> {
            }
        }

        // Unlike the other requests, eligibility always goes to generateHash and never looks for a
        // precomputed hash in additionalParams.
        val eligibilityCall = EligibilityRequest(
            paymentOption,
            this,
            additionalParamValue,
            verifyServiceListener
        )
        eligibilityCall.context = context
        PaymentUtils.generateHash(payUPaymentParams, baseTransactionListener, eligibilityCall)
    }
}
