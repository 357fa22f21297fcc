/*
 * Drives the checkout screens: it takes payment-option lists, hash requests and transaction
 * results from the API layer and turns them into LiveData values and fragment navigation requests
 * for the UI to observe. Option lists arrive through onQuickOptionsFetched and
 * onMoreOptionsFetched and are stored here, so later clicks, back presses and state changes can
 * choose screens from them. Taps on quick or more options either open a bottom sheet by posting a
 * layout id, open a list or detail fragment through navigateTo, or start a payment at once through
 * the API layer. Hash requests travel out to the merchant listener and come back through
 * onHashGenerated, matched by hash name. Payment results are stored in lastPaymentResponse and
 * then reported to the merchant listener, with a null response treated as a cancel.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.managers.OtpReceiverManager
import com.payu.ui.model.models.CheckoutUiState
import com.payu.ui.model.models.EmiErrorInfo
import com.payu.ui.model.models.FragmentRequest
import com.payu.ui.model.models.PaymentOptionsState
import com.payu.ui.model.models.PaymentStatus
import com.payu.ui.model.utils.AnalyticsLogger
import com.payu.ui.model.utils.CardValidator
import com.payu.ui.model.utils.CheckoutUtils
import com.payu.ui.view.fragments.BankListFragment
import com.payu.ui.view.fragments.GenericOptionsFragment
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.PaymentOptionFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.view.fragments.WalletFragment
import java.util.concurrent.TimeUnit

/**
 * Acts as the listener for option fetching, hash generation, transaction callbacks, EMI details
 * and card BIN lookups, so every API-layer callback for this checkout lands in this one object.
 */
class PaymentViewModel(application: Application) : AndroidViewModel(application),
    OnFetchPaymentOptionsListener, PayUHashGenerationListener,
    BaseTransactionListener, OnEmiDetailsListener, OnCardBinInfoListener {

    val applicationContext: Application = application
    var quickOptionsLiveData: MutableLiveData<PaymentOptionsState> = MutableLiveData()
    var sodexoOptionsLiveData: MutableLiveData<ArrayList<PaymentMode>> = MutableLiveData()
    /**
     * Stops the cancel-confirmation layout from being posted again while it is already up; it is
     * set in showExitConfirmation and cleared in resetPaymentState, setCardFlowState and the bank
     * sheet branch of showPaymentSheet.
     */
    var isCancelDialogShown = false
    var moreOptionsLiveData: MutableLiveData<ArrayList<PaymentMode>> = MutableLiveData()
    /**
     * The four flow flags record which bottom sheet is open; showPaymentSheet and setCardFlowState
     * set them, and resetPaymentState reads isSavedCardsFlow and isBankFlow to decide whether
     * shown charges should be reset.
     */
    var isSavedCardsFlow = false
    var isBankFlow = false
    var isSodexoFlow = false
    var isUpiFlow = false
    /**
     * True only between an EMI details request and its reply, so onError can send the failure to
     * the EMI error LiveData instead of ending the checkout.
     */
    var isEmiRequested = false
    var fragmentLiveData: MutableLiveData<FragmentRequest> = MutableLiveData()
    /**
     * Holds the layout id of the bottom sheet or dialog the UI should show next, such as the
     * cancel confirmation or a saved-card, bank or Sodexo sheet.
     */
    val layoutResLiveData = MutableLiveData<Int>()
    /**
     * The option shown in the open bottom sheet; set in showPaymentSheet and cleared when the
     * sheet state is reset or the exit dialog opens.
     */
    var selectedOption: PaymentOption? = null
    var progressLiveData = MutableLiveData<Boolean>()
    var totalAmountLiveData: MutableLiveData<String?> = MutableLiveData()
    var merchantNameLiveData: MutableLiveData<String?> = MutableLiveData()
    val merchantLogoLiveData = MutableLiveData<Drawable>()
    val errorLiveData = MutableLiveData<ErrorResponse>()
    val paymentDoneLiveData = MutableLiveData<Boolean>()
    val paymentPendingLiveData = MutableLiveData<Boolean>()
    val emiVisibleLiveData = MutableLiveData<Boolean>()
    val noOptionsLiveData = MutableLiveData<Boolean>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val payButtonEnabledLiveData = MutableLiveData<Boolean>()
    val backEnabledLiveData = MutableLiveData<Boolean>()
    val emiErrorLiveData = MutableLiveData<EmiErrorInfo>()
    val savedCardLiveData = MutableLiveData<SavedCardOption>()
    val sodexoCardLiveData = MutableLiveData<SodexoCardOption>()
    val cvvRequiredLiveData = MutableLiveData<Boolean>()
    val otpRequiredLiveData = MutableLiveData<Boolean>()
    val bankListLoadingLiveData = MutableLiveData<Boolean>()
    val selectedOptionLiveData = MutableLiveData<PaymentOption>()
    val toolbarTitleLiveData = MutableLiveData<Int>()
    val offerVisibleLiveData = MutableLiveData<Boolean>()
    /**
     * Read by resetPaymentState: while true, closing a card or bank sheet leaves the shown charges
     * and total as they are.
     */
    var isPaymentInProgress = false
    /**
     * Amount breakdown kept as text; updateAmounts splits an additional charge into base and GST
     * parts here, and resetAmounts sets the charge, base and GST amount back to "0.0".
     */
    var baseAmountText = "0.0"
    var additionalChargeText = "0.0"
    var gstAmountText = "0.0"
    var gstPercentText = "0.0"
    var uiStateLiveData: MutableLiveData<CheckoutUiState> = MutableLiveData()
    /**
     * Start time in milliseconds; when set, onMoreOptionsFetched logs how long the checkout page
     * took to load.
     */
    var checkoutStartTime: Long? = null
    var isLoadingLiveData = MutableLiveData<Boolean>()
    var sessionClosedLiveData = MutableLiveData<Boolean>()
    /**
     * The last transaction response; handlePaymentStatus reports success or failure only when it
     * is non-null and a cancel otherwise.
     */
    var lastPaymentResponse: Any? = null
    var showOfferLiveData = MutableLiveData<Boolean>()
    var statusMessageLiveData = MutableLiveData<String?>()
    /**
     * Maps a hash name to the listener that asked for it, so each reply in onHashGenerated goes
     * back to its own requester and is then removed.
     */
    var hashListeners: HashMap<String, HashGenerationListener> = HashMap()
    /**
     * The full "more options" list from onMoreOptionsFetched; showOptionsForMode, the NB, wallet
     * and UPI click branches and handleBackStack read it, and several of them use !! so it must be
     * set before those paths run.
     */
    var paymentModes: ArrayList<PaymentMode>? = null
    /**
     * The NB or wallet mode whose offer check is running, so the offer listener's error path can
     * still show that mode's options.
     */
    var pendingOfferMode: PaymentMode? = null
    var summaryTextLiveData = MutableLiveData<String?>()
    var siSupportedLiveData = MutableLiveData<Boolean>()
    val retryCountLiveData = MutableLiveData<Int>()
    var eventLiveData: MutableLiveData<Event<String>> = MutableLiveData()

    /**
     * Decides what a back press does from the back-stack size and the top fragment's name. count
     * is the stack size minus one: with 1 entry count is 0 and the exit confirmation is shown.
     * When paymentModes holds a single mode, onMoreOptionsFetched opens that mode's screen at
     * once, so with 2 entries (count 1) that screen also leads to the exit confirmation. On the
     * option list itself the confirmation is shown too; on any other screen but the result screen
     * the sheet state is torn down.
     */
    fun handleBackStack(fragmentBackStackEntryCount: Int, topFragmentName: String?) {
        val count = fragmentBackStackEntryCount - 1
        if (count == 0 || (paymentModes != null && paymentModes!!.size == 1 && count == 1)) {
            showExitConfirmation()
        } else if (topFragmentName.equals("PaymentOptionFragment", ignoreCase = true)) {
            showExitConfirmation()
        } else if (!topFragmentName.equals("ResultFragment", ignoreCase = true)) {
            // Dismiss any visible snackbar and clear its state
            val snackbar = CheckoutUtils.snackbar
            // The snackbar and its message and action listener live in static fields of
            // CheckoutUtils, so all three are cleared together and no later screen finds a
            // leftover snackbar state.
            if (snackbar != null && snackbar.isShown) {
                CheckoutUtils.snackbar?.dismiss()
                CheckoutUtils.snackbar = null
                CheckoutUtils.snackbarMessage = null
                CheckoutUtils.snackbarActionListener = null
            }
            // Going back from a detail screen drops any extra charge from the shown total, then
            // tells the UI the session screen closed and shows loading.
            resetAmounts(false)
            sessionClosedLiveData.value = true
            loadingLiveData.value = true
            // The OTP receiver is registered elsewhere on the application context; it is
            // unregistered and its static slot cleared so it is not unregistered twice.
            val receiver = OtpReceiverManager.receiver
            if (receiver != null) {
                applicationContext.unregisterReceiver(receiver)
                OtpReceiverManager.receiver = null
            }
            backEnabledLiveData.value = true
        }
    }

    /**
     * Every screen change goes through here: any shown snackbar is dismissed first, then the
     * fragment and its tag are posted as one FragmentRequest for the observer to show.
     */
    fun navigateTo(fragment: Fragment, tag: String?) {
        // Dismiss any visible snackbar and clear its state
        val snackbar = CheckoutUtils.snackbar
        if (snackbar != null && snackbar.isShown) {
            CheckoutUtils.snackbar?.dismiss()
            CheckoutUtils.snackbar = null
            CheckoutUtils.snackbarMessage = null
            CheckoutUtils.snackbarActionListener = null
        }
        val request = FragmentRequest()
        request.fragment = fragment
        request.tag = tag
        fragmentLiveData.value = request
    }

    /**
     * Refills both option lists for a retry, then opens the option list and posts a one-shot error
     * event. The option list request is posted after both lists are refilled, so it is the last
     * navigation value even if a single-mode list already opened its own screen.
     */
    override fun loadRetryPaymentOption(
        quickOptionsListForRetry: ArrayList<PaymentMode>?,
        moreOptionListForRetry: ArrayList<PaymentMode>?
    ) {
        onQuickOptionsFetched(quickOptionsListForRetry, false)
        onMoreOptionsFetched(moreOptionListForRetry)

        navigateTo(PaymentOptionFragment(), "paymentOptionFragment")
        val errorMessage = applicationContext.getString(R.string.payu_payment_failed_error)
        eventLiveData.value = Event(errorMessage)
    }

    /**
     * Maps a billing cycle to a unit word for the SI summary. WEEKLY returns the caller's
     * fallback, and ONCE, ADHOC and null return null.
     */
    private fun cycleName(billingCycle: PayUBillingCycle?, weekFallback: String?): String? {
        return when (billingCycle) {
            PayUBillingCycle.DAILY    -> "day"
            PayUBillingCycle.WEEKLY   -> weekFallback
            PayUBillingCycle.MONTHLY  -> "month"
            PayUBillingCycle.YEARLY   -> "year"
            else                      -> null
        }
    }

    /**
     * Builds the end of the SI summary from the amount, an "every N " prefix and a cycle word. For
     * interval 3 and MONTHLY, every is "every 3 " and cycle is "months ". For interval 1 and
     * WEEKLY, every is "" and cycle is "every week ". For ONCE or ADHOC both parts are empty.
     * billingInterval must be non-null unless isAdhocOrOnce is true.
     */
    fun buildSiSummary(
        siDetails: PayUSIParams,
        billingInterval: Int?,
        isAdhocOrOnce: Boolean
    ): String {
        val app = applicationContext

        val amount = app.getString(R.string.amount_with_rupee_symbol, siDetails.billingAmount)

        // The count prefix appears only when the interval is above 1, because an interval of 1 is
        // written by the cycle part as "every <unit> ".
        val every = if (!isAdhocOrOnce && billingInterval!! > 1) "every $billingInterval "
        else ""

        val cycle = if (!isAdhocOrOnce) {
            if (billingInterval!! <= 1) {
                "every ${cycleName(siDetails.billingCycle, "week")} "
            } else {
                "${cycleName(siDetails.billingCycle, "week")}${
                    if (billingInterval > 1) "s " else " "
                }"
            }
        } else ""

        return app.getString(
            R.string.payu_si_header_summary_end,
            amount,
            every,
            cycle
        )
    }

    /**
     * Ends checkout as a user cancel: clears the snackbar, tells the merchant listener with false,
     * and marks the payment done so the UI can close.
     */
    fun cancelPayment() {
        // Dismiss any visible snackbar and clear its state
        val snackbar = CheckoutUtils.snackbar
        if (snackbar != null && snackbar.isShown) {
            CheckoutUtils.snackbar?.dismiss()
            CheckoutUtils.snackbar = null
            CheckoutUtils.snackbarMessage = null
            CheckoutUtils.snackbarActionListener = null
        }
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
        paymentDoneLiveData.value = true
    }

    /**
     * Opens the option list and fills the header: total amount, merchant name cut to
     * MAX_MERCHANT_NAME_LENGTH characters, merchant logo and the SI summary line.
     */
    fun showPaymentOptions() {
        navigateTo(PaymentOptionFragment(), "PaymentOptionFragment")
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
        val totalAmount: Double? = amount?.toDoubleOrNull()
        totalAmountLiveData.value = CardValidator.getTotalAmount(totalAmount, applicationContext)
        val merchantName = SdkUiInitializer.apiLayer?.config?.merchantName?.take(
            MAX_MERCHANT_NAME_LENGTH
        )
        merchantNameLiveData.value = applicationContext.getString(R.string.pay_merchant, merchantName)
        SdkUiInitializer.apiLayer?.config?.apply {
            merchantLogoLiveData.value = AppCompatResources.getDrawable(applicationContext,
                merchantLogo
            )
        }
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        val customNoteList = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        val isCustomNoteListEmpty = CardValidator.isCustomNoteListEmpty(customNoteList)
        // With SI parameters, the summary is empty when there are no custom notes. Otherwise it
        // starts with a free-trial text or with a text that includes the total, and then adds
        // buildSiSummary. Without SI parameters the summary is cleared only when the custom notes
        // are empty, and is left unchanged otherwise.
        siParams?.apply {
            val interval = billingInterval
            val isAdhocOrOnce =
                billingCycle == PayUBillingCycle.ONCE || billingCycle == PayUBillingCycle.ADHOC

            if (isCustomNoteListEmpty) {
                summaryTextLiveData.value = CardValidator.EMPTY
            } else if (isFreeTrial) {
                summaryTextLiveData.value = applicationContext.getString(
                    R.string.payu_si_header_summary_start_with_free_trial
                ) + " " + buildSiSummary(this, interval, isAdhocOrOnce)
            } else {
                // totalAmountLiveData was set a few lines above, so the formatted start line uses
                // the amount string that was just computed.
                summaryTextLiveData.value = String.format(
                    applicationContext.getString(R.string.payu_si_header_summary_start_without_free_trial),
                    totalAmountLiveData.value
                ) + " " + buildSiSummary(this, interval, isAdhocOrOnce)
            }
        } ?: run {
            if (isCustomNoteListEmpty) {
                summaryTextLiveData.value = CardValidator.EMPTY
            }
        }
    }

    /**
     * Quick options are saved cards and Sodexo cards; other types do nothing here. Each handled
     * branch reads the mode's first option, so optionDetail must hold at least one entry.
     */
    fun handleQuickOptionClick(paymentMode: PaymentMode) {
        when (paymentMode.type) {
            PaymentType.CARD -> {
                AnalyticsLogger.logPaymentOptionClick(applicationContext, "Saved Card",
                    "Quick Options", paymentMode.isOfferAvailable
                )
                showPaymentSheet(paymentMode.type, paymentMode.optionDetail?.get(0))
            }
            PaymentType.SODEXO -> {
                val sodexoCard = paymentMode.optionDetail?.get(0) as SodexoCardOption
                // fetchedStatus 0 means the card balance is not yet known, so the balance is
                // fetched with this object as the listener. Status 1 opens the Sodexo sheet. Any
                // other value does nothing.
                when (sodexoCard.fetchedStatus) {
                    0 ->
                        SdkUiInitializer.apiLayer?.getBalanceFromSodexo(this)
                    1 ->
                        showPaymentSheet(paymentMode.type, sodexoCard)
                }
            }
            else -> Unit
        }
    }

    /**
     * Shows the bank or option list only for a non-empty list with a known type; otherwise nothing
     * happens.
     */
    fun showOptionsList(options: ArrayList<PaymentOption>?, paymentType: PaymentType?) {
        if (options != null && options.size > 0 && paymentType != null) {
            showBankList(options, paymentType)
        }
    }

    /**
     * Listener for the offer check started from the NB and wallet branch: on success the list
     * returned with the offer data is shown, and on error the same mode's list from paymentModes
     * is shown without offer data.
     */
    val offerDetailsListener = object : OnCheckOfferDetailsListener {
        override fun showProgressDialog(showDialog: Boolean) {
            progressLiveData.value = showDialog
        }

        override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
            showOptionsList(paymentMode.optionDetail, paymentMode.type)
        }

        override fun onError(errorResponse: ErrorResponse) {
            AnalyticsLogger.logErrorMessage(applicationContext, errorResponse.errorMessage)
            pendingOfferMode?.let { showOptionsForMode(it) }
        }
    }

    /**
     * A null or empty list posts null, so observers can hide the quick section. Otherwise the list
     * and its authentication flag are posted together.
     */
    override fun onQuickOptionsFetched(list: ArrayList<PaymentMode>?, shouldAuthenticate: Boolean) {
        if (list == null || list.size == 0) {
            quickOptionsLiveData.value = null
        } else {
            quickOptionsLiveData.value = PaymentOptionsState().apply {
                paymentModes       = list
                this.shouldAuthenticate = shouldAuthenticate
            }

            // Sodexo cards are also posted on their own list; when there are none, the earlier
            // Sodexo value is left as it was.
            val sodexoList = list.filter { it.type == PaymentType.SODEXO }
            if (sodexoList.isNotEmpty()) {
                sodexoOptionsLiveData.value = ArrayList(sodexoList)
            }
        }
    }

    /**
     * Looks up the stored entry with the same type as the tapped mode, taking the last match, and
     * shows its options as a list. A mode with no options or an empty list shows nothing.
     */
    fun showOptionsForMode(mode: PaymentMode) {
        val modes = paymentModes!!
        val type = mode.type!!
        val options: ArrayList<PaymentOption>? =
            modes.lastOrNull { it.type == type }?.optionDetail
        if (options != null && options.size > 0) {
            showBankList(options, mode.type!!)
        }
    }

    /**
     * Starts a payment for an option chosen on a sheet. The UI is set to loading and the pay
     * button is disabled first, so a second tap cannot start another payment.
     */
    fun makePaymentWithOption(paymentOption: PaymentOption) {
        loadingLiveData.value = true
        payButtonEnabledLiveData.value = false

        // For saved and Sodexo cards the extra charge comes from the card's BIN info; for other
        // options it is stored on the option itself. The charge is passed on to build the toolbar
        // shown during payment.
        val additionalCharge: Double? = when (paymentOption) {
            is SavedCardOption, is SodexoCardOption -> paymentOption.cardBinInfo?.additionalCharge
            else -> paymentOption.additionalCharge
        }

        SdkUiInitializer.apiLayer?.makePayment(
            PaymentModel().apply {
                setPaymentOption(paymentOption)
                setPaymentFlowState(null)
            },
            CheckoutUtils.getToolbar(applicationContext, additionalCharge, null)
        )
    }

    /**
     * Routes a tap on a "more options" entry by its type. A mode without a type is ignored.
     * isEmiRequested is cleared first so only the EMI branch leaves it set.
     */
    fun handleMoreOptionClick(paymentMode: PaymentMode) {
        isEmiRequested = false
        val type = paymentMode.type ?: return
        when (type) {
            PaymentType.NB, PaymentType.WALLET -> {
                val name = if (paymentMode.type == PaymentType.NB) "NetBanking" else "Wallet"
                AnalyticsLogger.logPaymentOptionClick(applicationContext, name, "More Options", paymentMode.isOfferAvailable)
                val modes = paymentModes!!
                val modeType = paymentMode.type!!
                // Uses the first option of the last stored mode of this type that has options,
                // only to ask whether offers apply. When there is no such option or no offer, the
                // list is shown directly.
                val dummyOption = modes
                    .lastOrNull { it.type == modeType && !it.optionDetail.isNullOrEmpty() }
                    ?.optionDetail
                    ?.get(0)

                if (dummyOption != null && paymentMode.isOfferAvailable) {
                    pendingOfferMode = paymentMode
                    SdkUiInitializer.apiLayer?.checkOfferDetails(dummyOption, offerDetailsListener)
                } else {
                    showOptionsForMode(paymentMode)
                }
            }
            PaymentType.CARD -> {
                AnalyticsLogger.logPaymentOptionClick(applicationContext, "Cards", "More Options", paymentMode.isOfferAvailable)
                val qo = quickOptionsLiveData.value
                val all = qo?.paymentModes
                // Saved cards are shown only when quick options exist, need no authentication and
                // include at least one mode that is not Sodexo. For example, 3 quick modes of
                // which 3 are Sodexo fall through to the generic card screen.
                if (qo != null && !all.isNullOrEmpty() && !qo.shouldAuthenticate!!) {
                    val sodexoCount = all.count { it.type == PaymentType.SODEXO }
                    if (all.size != sodexoCount) {
                        val savedCardsFragment = SavedCardsFragment().apply {
                            arguments = Bundle().apply {
                                putParcelableArrayList("PayUSavedCards", all)
                                putBoolean("should_hide_add_card", false)
                            }
                        }
                        navigateTo(savedCardsFragment, null)
                        return
                    }
                }
                navigateTo(GenericOptionsFragment(), null)
            }
            PaymentType.EMI -> {
                AnalyticsLogger.logPaymentOptionClick(applicationContext, "EMI", "More Options", paymentMode.isOfferAvailable)
                isEmiRequested = true
                SdkUiInitializer.apiLayer?.emiDetails(this)
            }
            PaymentType.UPI -> {
                AnalyticsLogger.logPaymentOptionClick(applicationContext, "UPI", "More Options", paymentMode.isOfferAvailable)
                // With more than one UPI option a list is shown. A single plain UPI option opens
                // the VPA entry screen in the VPA state. A single option that is not plain UPI
                // opens the list only when intent options exist.
                val upiOptions = CardValidator.getOptionsForType(paymentModes!!, paymentMode.type!!)
                if (upiOptions != null && upiOptions.size > 0) {
                    if (upiOptions.size != 1) {
                        showBankList(upiOptions, paymentMode.type!!)
                    } else if (CardValidator.hasPaymentType(upiOptions, PaymentType.UPI)) {
                        val vpaOption = CardValidator.getVpaOption(upiOptions)
                        if (vpaOption != null) {
                            val flowState = PaymentFlowState()
                            flowState.setPaymentState(PaymentState.VPA)
                            val paymentModel = CardValidator.createPaymentModel(vpaOption, flowState)
                            navigateTo(
                                WalletFragment().apply {
                                    arguments = Bundle().apply { putParcelable("paymentModel", paymentModel) }
                                },
                                "WalletFragment"
                            )
                        }
                    } else {
                        val intentOptions = CardValidator.getUpiIntentOptions(upiOptions)
                        if (CardValidator.hasPaymentType(upiOptions, PaymentType.UPI_INTENT)
                            && intentOptions != null && intentOptions.size > 0
                        ) {
                            showBankList(upiOptions, paymentMode.type!!)
                        }
                    }
                }
            }
            PaymentType.SODEXO -> {
                AnalyticsLogger.logPaymentOptionClick(applicationContext, paymentMode.name, "More Options", paymentMode.isOfferAvailable)
                // A Sodexo mode with no options ends the click here after it is logged.
                val sodexoList = paymentMode.optionDetail?.takeIf { it.isNotEmpty() } ?: return
                if (paymentMode.name.equals("Sodexo", ignoreCase = true)) {
                    val qo = quickOptionsLiveData.value
                    val savedModes = qo?.paymentModes
                    when {
                        // Saved Sodexo cards are listed only when the first quick mode is Sodexo
                        // and no authentication is needed. The list is filtered to Sodexo cards
                        // and tagged so the screen knows the call came from Sodexo. Otherwise the
                        // generic screen opens with the same tag.
                        qo != null && !savedModes.isNullOrEmpty()
                                && !qo.shouldAuthenticate!!
                                && savedModes[0].type == PaymentType.SODEXO -> {
                            val cards = ArrayList(savedModes.filter { it.type == PaymentType.SODEXO })
                            val sodexoFragment = SavedCardsFragment().apply {
                                arguments = Bundle().apply {
                                    putParcelableArrayList("PayUSavedCards", cards)
                                    putBoolean("should_hide_add_card", false)
                                    putString("initiated_from", "Sodexo")
                                }
                            }
                            navigateTo(sodexoFragment, "Sodexo")
                        }
                        else -> {
                            val sodexoFragment = GenericOptionsFragment().apply {
                                arguments = Bundle().apply {
                                    putSerializable("initiated_from", "Sodexo")
                                }
                            }
                            navigateTo(sodexoFragment, "Sodexo")
                        }
                    }
                } else {
                    // For a differently named mode, the sheet is used when more than one mode
                    // exists. When this is the only mode, payment starts at once with its first
                    // option, since there is no list to return to.
                    val shouldOpenSheet = !paymentModes.isNullOrEmpty() && paymentModes!!.size > 1
                    if (shouldOpenSheet) {
                        showPaymentSheet(paymentMode.type, sodexoList[0])
                    } else SdkUiInitializer.apiLayer?.let { api ->
                        api.makePayment(
                            PaymentModel().apply {
                                setPaymentOption(sodexoList[0])
                                setPaymentFlowState(null)
                            },
                            CheckoutUtils.getToolbar(
                                applicationContext,
                                paymentMode.optionDetail?.get(0)?.additionalCharge,
                                null
                            )
                        )
                    }
                }
            }
            else -> {
                // For other types, several options always show a list. With a single option, the
                // sheet opens when other modes exist, and the payment is made at once when this is
                // the only mode. optionDetail must be non-null and, for the single-option case,
                // non-empty.
                val options = paymentMode.optionDetail!!
                val shouldOpenSheet = !paymentModes.isNullOrEmpty() && paymentModes!!.size > 1
                when {
                    shouldOpenSheet -> {
                        when {
                            options.size > 1 -> showOptionsForMode(paymentMode)
                            else -> showPaymentSheet(paymentMode.type, options[0])
                        }
                    }
                    options.size > 1 -> showOptionsForMode(paymentMode)
                    else -> SdkUiInitializer.apiLayer?.let { api ->
                        api.makePayment(
                            PaymentModel().apply {
                                setPaymentOption(options[0])
                                setPaymentFlowState(null)
                            },
                            CheckoutUtils.getToolbar(
                                applicationContext,
                                paymentMode.optionDetail?.get(0)?.additionalCharge,
                                null
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the bank or option list. For NB with SI parameters, the shown total is first set to
     * zero.
     */
    fun showBankList(paymentOptionsList: ArrayList<PaymentOption>, paymentType: PaymentType) {
        if (paymentType == PaymentType.NB) {
            if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null)
                updateAmounts(isEnachPayment = true)
        }
        // The saved-bank slot holds at most one mode: the last quick mode whose type matches, or
        // null when none does.
        val quickModes = quickOptionsLiveData.value?.paymentModes
        var savedBanksList: ArrayList<PaymentMode>? = null
        if (quickModes != null && quickModes.isNotEmpty()) {
            for (mode in quickModes) {
                // Only the last saved mode of this type is kept
                if (mode.type == paymentType) savedBanksList = arrayListOf(mode)
            }
        }

        navigateTo(
            BankListFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("savedBanksList",  savedBanksList)
                    putParcelableArrayList("allBanksList",    paymentOptionsList)
                    putSerializable("paymentType",            paymentType)
                }
            },
            null
        )
    }

    /**
     * Moves to the screen for the state the API layer asks for next. A model with no flow state or
     * no payment state is ignored.
     */
    override fun loadNextState(paymentModel: PaymentModel) {
        val flowState = paymentModel.paymentFlowState ?: return
        val state = flowState.paymentState ?: return
        when (state) {
            PaymentState.NB, PaymentState.NBFORM -> {
                navigateTo(
                    NetBankingFragment().apply {
                        arguments = Bundle().apply { putParcelable("paymentModel", paymentModel) }
                    },
                    "NBDetailsFragment"
                )
            }
            // Card and MCP states need a non-empty option list and a CardOption as the current
            // option, whose BIN info gives the extra charge passed to the list screen.
            PaymentState.CARD, PaymentState.MCP -> {
                val options = paymentModel.paymentOptionList
                if (!options.isNullOrEmpty()) {
                    val charge     = (paymentModel.paymentOption as CardOption)
                        .cardBinInfo?.additionalCharge
                    val cardList   = paymentModel.paymentOptionList!!
                    navigateTo(
                        BankListFragment().apply {
                            arguments = Bundle().apply {
                                putParcelableArrayList("allBanksList",    cardList)
                                putSerializable("paymentType",            PaymentType.CARD)
                                putSerializable("paymentState",           state)
                                putSerializable("additionalCharge",       charge)
                            }
                        },
                        null
                    )
                }
            }
            // These states open the generic option screen, and only when the model carries a
            // non-empty option list; with an empty list nothing is shown.
            PaymentState.EMI, PaymentState.UPI, PaymentState.UPI_INTENT,
            PaymentState.MOBILE_CARD_NUMBER, PaymentState.ONLY_CARD_NUMBER, PaymentState.FULL_CARD_DETAILS -> {
                val options = paymentModel.paymentOptionList
                if (!options.isNullOrEmpty()) {
                    val optionList = paymentModel.paymentOptionList!!
                    navigateTo(
                        GenericOptionsFragment().apply {
                            arguments = Bundle().apply {
                                putParcelableArrayList("emiList",          optionList)
                                putSerializable("paymentState",            state)
                                // EMI, its card-entry states and both UPI states share this
                                // screen under the "emiList" key and the "EMI" origin tag.
                                putSerializable("initiated_from",          "EMI")
                            }
                        },
                        null
                    )
                }
            }
            else -> {
                // All other states, such as the VPA state set in handleMoreOptionClick, open the
                // wallet-style detail screen with the full model.
                navigateTo(
                    WalletFragment().apply {
                        arguments = Bundle().apply { putParcelable("paymentModel", paymentModel) }
                    },
                    "WalletFragment"
                )
            }
        }
    }

    /**
     * A missing BIN result is shown as "SI not supported".
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        if (cardBinInfo == null) {
            siSupportedLiveData.value = false
        } else {
            siSupportedLiveData.value = cardBinInfo.isSiSupported
        }
    }

    /**
     * An error while EMI details are pending shows an EMI error, and only when its message is
     * non-empty; the flag is cleared either way. Any other error ends the checkout and goes to the
     * merchant listener.
     */
    override fun onError(errorResponse: ErrorResponse) {
        AnalyticsLogger.logErrorMessage(applicationContext, errorResponse.errorMessage)
        if (isEmiRequested) {
            isEmiRequested = false
            errorResponse.errorMessage
                ?.takeIf { it.isNotEmpty() }
                ?.let { emiErrorLiveData.value = EmiErrorInfo(it, R.drawable.payu_emi) }
        } else {
            paymentDoneLiveData.value = true
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
        }
    }

    /**
     * Logs the page load time, stores the list in paymentModes and then chooses what to show. For
     * example, 4500 ms elapsed is logged as "4 seconds", because toSeconds drops the fraction.
     */
    override fun onMoreOptionsFetched(list: ArrayList<PaymentMode>?) {
        AnalyticsLogger.let { analytics ->
            val ctx = applicationContext
            checkoutStartTime?.let {
                try {
                    val json = analytics.getAnalyticsJson()
                    val elapsed = System.currentTimeMillis() - it
                    json.put("checkout_page_load_time",
                        TimeUnit.MILLISECONDS.toSeconds(elapsed).toString() + " seconds"
                    )
                    json.put("event_value", "Checkout Screen Loaded")
                    analytics.logEvent(ctx, json)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // paymentModes is set before any branch below, because handleMoreOptionClick and the
        // enforced-state path both read it.
        paymentModes = list
        if (list.isNullOrEmpty()) {
            moreOptionsLiveData.value = null
        } else {
            val apiLayer: BaseApiLayer = SdkUiInitializer.apiLayer!!
            val enforcedState = apiLayer.enforcedState
            // A forced state with exactly one mode holding exactly one option skips the list and
            // goes straight to loadNextState. Otherwise a single mode acts as if it were tapped,
            // and two or more are posted for display. The first mode's optionDetail must be
            // non-null whenever a forced state exists and the list has one mode.
            if (enforcedState == null || list.size != 1 ||
                list[0].optionDetail!!.size != 1
            ) {
                if (list.size == 1)
                    handleMoreOptionClick(list[0])
                else
                    moreOptionsLiveData.value = list
            } else {
                val paymentModel = PaymentModel()
                paymentModel.setPaymentFlowState(PaymentFlowState().apply { setPaymentState(enforcedState) })
                paymentModel.setPaymentOption(paymentModes!![0].optionDetail!![0])
                loadNextState(paymentModel)
            }
        }
    }

    /**
     * When the config turns the confirmation off, the payment is cancelled at once. Otherwise the
     * sheet state is cleared and the confirmation layout is posted, but only if it is not already
     * showing. A missing config takes the dialog path.
     */
    fun showExitConfirmation() {
        val config = SdkUiInitializer.apiLayer?.config
        if (config != null && !config.showExitConfirmationOnCheckoutScreen) {
            cancelPayment()
        } else if (!isCancelDialogShown) {
            isSavedCardsFlow = false
            isCancelDialogShown = true
            isBankFlow = false
            isSodexoFlow = false
            isUpiFlow = false
            selectedOption = null
            layoutResLiveData.value = R.layout.payu_cancel_payment_confirmation
        }
    }

    /**
     * Marks the payment done first, then reports the stored response. SUCCESS and FAILED report
     * success or failure, and other statuses report nothing more. A null response is always
     * reported as a user cancel, whatever the status.
     */
    fun handlePaymentStatus(paymentStatus: PaymentStatus) {
        paymentDoneLiveData.value = true
        if (lastPaymentResponse != null) {
            when (paymentStatus) {
                PaymentStatus.SUCCESS -> {
                    AnalyticsLogger.logTransactionResult(applicationContext,
                        "Payment Successful", lastPaymentResponse
                    )
                    SdkUiInitializer.checkoutProListener
                        ?.onPaymentSuccess(lastPaymentResponse!!)
                }
                PaymentStatus.FAILED  -> {
                    AnalyticsLogger.logTransactionResult(applicationContext,
                        "Payment Failed", lastPaymentResponse
                    )
                    SdkUiInitializer.checkoutProListener
                        ?.onPaymentFailure(lastPaymentResponse!!)
                }
                else                  -> Unit
            }
        } else {
            AnalyticsLogger.logTransactionResult(applicationContext, "Payment Canceled", null)
            SdkUiInitializer.checkoutProListener
                ?.onPaymentCancel(true)
        }
    }

    /**
     * Shows the total with an extra charge, where the charge already includes GST. For charge 11.8
     * and gst 18, base is 11.8 / 1.18 = 10.0, the GST amount is 11.8 - 10.0 = 1.8, and the total
     * is the payment amount plus 11.8. A null or zero charge resets to the plain amount. gst must
     * be non-null when a charge is given.
     */
    fun updateAmounts(
        additionalCharge: Double? = null,
        gst: Double? = null,
        isEnachPayment: Boolean = false
    ) {
        // An eNACH payment shows a total of zero and leaves the stored breakdown as it is.
        if (isEnachPayment) {
            totalAmountLiveData.value =
                CardValidator.getTotalAmount(0.0, applicationContext)
            return
        }

        if (additionalCharge != null && additionalCharge != 0.0) {
            additionalChargeText = additionalCharge.toString()
            gstPercentText = gst.toString()

            val paymentAmount: Double? =
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()

            baseAmountText = (additionalCharge / (1 + gst!! / 100)).toString()
            gstAmountText = (additionalCharge - baseAmountText.toDouble()).toString()

            val finalAmount = paymentAmount?.plus(additionalChargeText.toDouble())
            totalAmountLiveData.value =
                CardValidator.getTotalAmount(finalAmount, applicationContext)
        } else {
            resetAmounts(false)
        }
    }

    /**
     * Clears the sheet state when a sheet closes. Charges are reset only when a card or bank sheet
     * was open and no payment is running, so the total with charges stays on screen during a
     * payment.
     */
    fun resetPaymentState() {
        if ((isSavedCardsFlow || isBankFlow) && !isPaymentInProgress) {
            resetAmounts(false)
        }
        selectedOption    = null
        isSavedCardsFlow  = false
        isCancelDialogShown = false
        isBankFlow        = false
        isSodexoFlow      = false
        isUpiFlow         = false
    }

    /**
     * Used for both saved-card and Sodexo sheets, which share the saved-cards flag.
     */
    fun setCardFlowState() {
        isSavedCardsFlow    = true
        isCancelDialogShown = false
        isBankFlow          = false
        isSodexoFlow        = false
        isUpiFlow           = false
    }

    /** The payment page's result: kept, then reported to the merchant. */
    override fun onPaymentSuccess(response: Any?) {
        lastPaymentResponse = response
        handlePaymentStatus(PaymentStatus.SUCCESS)
    }

    override fun onPaymentFailure(response: Any?) {
        lastPaymentResponse = response
        handlePaymentStatus(PaymentStatus.FAILED)
    }

    /** Leaving the payment page: no response, so handlePaymentStatus reports a cancel. */
    override fun onPaymentCancel() {
        lastPaymentResponse = null
        handlePaymentStatus(PaymentStatus.FAILED)
    }

    /**
     * Passes the WebView and bank through to the merchant listener unchanged.
     */
    override fun setWebViewProperties(webView: WebView?, bank: Any?) {
        SdkUiInitializer.checkoutProListener
            ?.setWebViewProperties(webView, bank)
    }

    /**
     * Stores the requester under the value of the "hashName" entry, which must be present, then
     * sends the request to the merchant with this object as the listener, so the reply comes back
     * through onHashGenerated.
     */
    override fun generateHash(map: HashMap<String?, String?>, hashGenerationListener: HashGenerationListener) {
        hashListeners[map["hashName"]!!] = hashGenerationListener
        SdkUiInitializer.checkoutProListener
            ?.generateHash(map, this)
    }

    override fun showProgressDialog(showDialog: Boolean) {
        progressLiveData.value = showDialog
    }

    /**
     * An empty reply posts a hash error and stops. Otherwise every entry with an empty value posts
     * an error naming its key. The last key in iteration order selects the stored listener, which
     * gets the map and is then removed.
     */
    override fun onHashGenerated(map: HashMap<String, String>) {
        if (map.isEmpty()) {
            showHashError("")
            return
        }

        var hashName = ""
        map.forEach { (key, value) ->
            hashName = key
            if (value.isNullOrEmpty()) showHashError(key)
        }
        SdkUiInitializer.baseHashGenerationListener = hashListeners[hashName]
        SdkUiInitializer.baseHashGenerationListener?.onHashGenerated(map)
        hashListeners.remove(hashName)
    }

    /**
     * Builds the error text as the hash name followed by the "cannot be null or empty" resource
     * string; an empty name leaves just the resource text after a space.
     */
    fun showHashError(hashName: String) {
        errorLiveData.value = ErrorResponse().apply {
            errorMessage = "$hashName ${applicationContext.getString(R.string.payu_hash_cannot_be_null_or_empty)}"
        }
    }

    /**
     * Sets the charge, base and GST amount texts to "0.0" and shows either a zero total (eNACH) or
     * the plain payment amount. gstPercentText is not changed here.
     */
    fun resetAmounts(isEnachPayment: Boolean) {
        val baseAmount = "0.0"
        additionalChargeText = baseAmount
        baseAmountText = baseAmount
        gstAmountText = baseAmount

        if (isEnachPayment) {
            totalAmountLiveData.value =
                CardValidator.getTotalAmount(0.0, applicationContext)
        } else {
            val amount: Double? =
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            totalAmountLiveData.value =
                CardValidator.getTotalAmount(amount, applicationContext)
        }
    }

    /**
     * Clears the pending EMI flag. A single EMI entry shows its nested option list, while several
     * entries are shown as they are; an empty reply shows nothing.
     */
    override fun emiDetailsReceived(emiList: ArrayList<PaymentOption>) {
        isEmiRequested = false
        if (emiList.isNotEmpty()) {
            if (emiList.size == 1) showOptionsList(emiList[0].optionList, PaymentType.EMI)
            else showOptionsList(emiList, PaymentType.EMI)
        }
    }

    /**
     * Stores the chosen option and posts the sheet layout for card, NB, wallet or Sodexo. Other
     * types store the option but post no layout, and a null type or option does nothing.
     */
    fun showPaymentSheet(type: PaymentType?, paymentOption: PaymentOption?) {
        if (type != null && paymentOption != null) {
            selectedOption = paymentOption
            when (type) {
                PaymentType.CARD ->
                    { setCardFlowState(); layoutResLiveData.value = R.layout.bottom_sheet_saved_card }
                PaymentType.NB, PaymentType.WALLET ->
                    {
                        // The bank sheet clears the card flag itself, since it does not go through
                        // setCardFlowState.
                        isBankFlow = true; isSavedCardsFlow = false
                        isCancelDialogShown = false; isSodexoFlow = false; isUpiFlow = false
                        layoutResLiveData.value = R.layout.bottom_sheet_bank
                    }
                PaymentType.SODEXO ->
                    { setCardFlowState(); layoutResLiveData.value = R.layout.bottom_sheet_sodexo_card }
                else -> Unit
            }
        }
    }

    companion object {
        /**
         * Longest merchant name shown in the header; a 30-character name keeps its first 25
         * characters.
         */
        private const val MAX_MERCHANT_NAME_LENGTH = 25
    }

}
