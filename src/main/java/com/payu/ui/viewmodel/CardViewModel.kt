/*
 * Holds the state of a card entry form and checks it, feeding LiveData that the screen observes.
 * The screen writes the raw card number, expiry and CVV, then calls the matching change or focus
 * handler. Each card number change past six digits starts an asynchronous BIN lookup and an offer
 * lookup. Their results come back through onCardBinInfo and onOfferDetailsReceived, which update
 * the scheme, charges and messages, then run the card number check again. Every handler ends by
 * recomputing isFormValid from the shared flags, and preparePayment copies the entered values into
 * a card option and submits it through the SDK's api layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.CheckoutUiState
import com.payu.ui.model.utils.AnalyticsLogger
import com.payu.ui.model.utils.CardValidator
import com.payu.ui.model.utils.CheckoutUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * CardViewModel.kt
 *
 * This class is used for updating the card data
 * and set the validation checks
 */
open class CardViewModel(application: Application) : AndroidViewModel(application),
    OnCardBinInfoListener, OnCheckOfferDetailsListener {

    val applicationContext = application
    /**
     * Validation flags written by the change handlers and read together in updateFormValidity;
     * they start false, so the form is invalid until each field passes.
     */
    var isExpiryValid = false
    var isCvvValid = false
    var isInternationalAllowed = false
    var isCardNumberValid = false
    var isCardNumberFocused = false
    var isExpiryFocused = false
    var isCvvFocused = false

    /**
     * Only checked for saved cards: updateFormValidity keeps a saved card's form invalid while
     * this is false.
     */
    var isCvvRequiredPending = false

    var isNameRequired = false
    /**
     * Offer text from the last offer lookup, cleared whenever a new BIN is requested or the input
     * drops below six digits.
     */
    var offerDetail: String? = null
    /**
     * Message from the BIN lookup for the current card; while set and noBankMessage is false,
     * validateCardNumber cannot mark the number valid.
     */
    var bankMessage: String? = null

    var isSiSupported = true
    /**
     * The six-digit BIN last sent for lookup, or an AMEX prefix like "37"; comparing against it
     * stops repeat lookups while the user keeps typing past six digits.
     */
    var cachedBin: String? = null
    /**
     * Only read by showCvvHelp, which switches to CSC wording when this text contains "AMEX".
     */
    var lastCardNumber: String? = null
    /**
     * Null means every BIN is accepted, an empty list means none is; see validateCardBin.
     */
    var supportedBins: ArrayList<String>? = null

    var isOfferApplied = false

    var cardCategory=MutableLiveData<String>()

    var cardOption = CardOption()
    var sodexoCardOption = SodexoCardOption()

    /**
     * Compared against "Cards", "Sodexo" and "EMI" to choose messages, scheme rules and whether
     * state is reset.
     */
    var paymentMode: String? = ""

    /**
     * The form cannot become valid until a lookup has set isBinLookedUp and cleared
     * shouldRefreshState; applyBinInfo and short input set shouldRefreshState back to true, except
     * in Sodexo mode.
     */
    var isBinLookedUp = false
    var shouldRefreshState = true

    val cardIconRes = MutableLiveData<Int>()
    val cardNumberMaxLength = MutableLiveData<Int>()
    val cardNumberFormat = MutableLiveData<Int>()

    val cardScheme = MutableLiveData<CardScheme>()
    val cardType = MutableLiveData<CardType>()

    /**
     * May hold blank spaces from formatting; every reader strips blankSpace before using the
     * digits.
     */
    var rawCardNumber = ""
    var rawExpiry = ""
    var rawCvv = ""
    var expiryMonth = ""
    /**
     * Four-digit year filled by onExpiryChanged, e.g. "2027" for "03/27", or "00" when the year
     * cannot be parsed.
     */
    var expiryYear = ""

    val blankSpace = " "

    /**
     * Cleared by showCardNotSupported; while false, validateCardNumber never marks the number
     * valid.
     */
    var isCardSupported = true

    val additionalCharge = MutableLiveData<Double?>()
    val isBankDown = MutableLiveData<Boolean>()
    val gstAmount = MutableLiveData<Double?>()
    val isFormValid = MutableLiveData(false)

    val cardNumberError = MutableLiveData<String?>()

    val cardNumberHelper=MutableLiveData<String?>()

    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()

    val showCardNumberError = MutableLiveData<Boolean>()

    val showCardNumberHint = MutableLiveData<Boolean>()

    val showExpiryError = MutableLiveData<Boolean>()

    val showCvvError = MutableLiveData<Boolean>()

    val cardNumberColor = MutableLiveData<Int?>()

    /**
     * True when the last BIN lookup gave no bank message; a false value blocks validateCardNumber
     * from accepting the number.
     */
    var noBankMessage = true

    val cvvHelpPrimary = MutableLiveData<CheckoutUiState>()
    val cvvHelp = MutableLiveData<CheckoutUiState>()

    val isCvvHelpVisible = MutableLiveData<Boolean>()
    val isInternational = MutableLiveData<Boolean?>()
    val isSodexoFlagged = MutableLiveData<Boolean>()
    val isCardFlagged = MutableLiveData<Boolean>()

    val cardLogo = MutableLiveData<Bitmap>()
    val cardBrandText = MutableLiveData<String>()


    val isLoading = MutableLiveData<Boolean>()

    val isSubmitPending = MutableLiveData<Boolean>()

    val isSaveCardChecked = MutableLiveData<Boolean>()

    val isCardHolderVisible = MutableLiveData<Boolean>()
    val cardHolderName = MutableLiveData<String?>()

    val isSavedCard = MutableLiveData<Boolean>()

    val isCardHolderValid = MutableLiveData<Boolean>()

    val isExpiryOverridden = MutableLiveData<Boolean>()
    val isCvvOverridden = MutableLiveData<Boolean>()

    val cardNumberLabel = MutableLiveData<String?>()


    val isSiEnabled  = MutableLiveData<Boolean>()

    init {
        // The !! reads of isSavedCard in this class rely on this value being set first.
        isSavedCard.value = false
        cardNumberLabel.value = application.getString(R.string.payu_card_number)
        refreshSiSupport()
        rawCardNumber = ""
        rawExpiry = ""
        rawCvv = ""
    }

    /**
     * Shows card not supported error for different payment modes.
     */
    fun showCardNotSupported() {
        isCardSupported = false
        // Any mode other than "Sodexo", including null or blank, gets the EMI wording.
        if (paymentMode.isNullOrBlank() || paymentMode != "Sodexo") {
            cardNumberError.value =
                applicationContext.getString(R.string.payu_card_not_supported_for_emi_payments)
        } else {
            cardNumberError.value =
                applicationContext.getString(R.string.payu_card_not_supported_for_sodexo_payments)
        }
    }

    /**
     * Updates UI based on BIN / card scheme.
     */
    fun applyBinInfo(binInfo: CardBinInfo?) {
        // A null argument also clears the stored BIN info, so the payload built later carries
        // none.
        cardOption.cardBinInfo = binInfo

        cardScheme.value = binInfo?.cardScheme

        // Unknown schemes and a null binInfo fall back to the placeholder icon.
        cardIconRes.value = when (binInfo?.cardScheme) {
            CardScheme.MAST -> R.drawable.payu_master_card
            CardScheme.VISA -> R.drawable.payu_visa
            CardScheme.AMEX -> R.drawable.payu_amex
            CardScheme.MAES, CardScheme.SMAE -> R.drawable.payu_maestro
            CardScheme.RUPAY, CardScheme.RUPAYCC -> R.drawable.payu_rupay
            CardScheme.JCB -> R.drawable.payu_jcb
            CardScheme.DINR -> R.drawable.payu_dinersclub
            CardScheme.SODEXO -> R.drawable.payu_sodexo
            else -> {
                R.drawable.payu_cards_placeholder }
        }

        // Field length limit per scheme; a null or unlisted scheme gets 23.
        cardNumberMaxLength.value = when (binInfo?.cardScheme) {
            CardScheme.AMEX, CardScheme.DINR -> 17
            CardScheme.JCB, CardScheme.RUPAY, CardScheme.RUPAYCC, CardScheme.MAST, CardScheme.DISCOVER -> 19
            else -> 23
        }

        cardNumberFormat.value = CardValidator.getCardNumberFormat(binInfo?.cardScheme)

        // Only card mode decides the international flag; in other modes it keeps its last value.
        if (paymentMode == "Cards") {
            isInternational.value = binInfo != null && !binInfo.isDomestic
        }
        // A saved card keeps the charges it already has instead of taking them from the lookup.
        if (!isSavedCard.value!!) {
            additionalCharge.value = binInfo?.additionalCharge
            gstAmount.value = binInfo?.gst
        }
        isBankDown.value = binInfo?.isBankDown
        cardType.value = binInfo?.cardType
        cardCategory.value=binInfo?.cardCategory

        //Validate CVV if already entered
        if (rawCvv.isNotEmpty()) {
            // The required CVV length depends on the scheme, so a CVV typed before the scheme was
            // known is checked again here.
            isCvvValid = rawCvv.isNotEmpty() && CardValidator.isValidCvv(
                cardScheme.value, rawCvv.length
            ) || rawCvv.isEmpty() && CardValidator.isCvvOptional(cardScheme.value)

            if (isCvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = applicationContext.getString(R.string.payu_cvv_error)
            }

            updateFormValidity()
        }

        // Any new scheme information makes the form wait for a completed lookup again;
        // onCardBinInfo clears this flag after it calls this method.
        if (paymentMode != "Sodexo") {
            shouldRefreshState = true
        }
    }

    /**
     * Makes the payment with the given card option
     */
    fun makePayment(cardOption: CardOption) {
        // With no api layer set up, nothing is sent and no error is reported.
        val apiLayer = SdkUiInitializer.apiLayer
        apiLayer?.let { layer ->
            val paymentModel = PaymentModel()
            paymentModel.paymentOption = cardOption
            paymentModel.paymentFlowState = null

            // Set payment params
            layer.makePayment(
                paymentModel,
                CheckoutUtils.getToolbar(applicationContext, additionalCharge.value, null)
            )
        }
    }

    /**
     * Populates the Sodexo card option with the entered card details
     */
    fun populateSodexoCard(sodexoCardOption: SodexoCardOption) {
        sodexoCardOption.isNewCard = true
        sodexoCardOption.expiryMonth = expiryMonth
        sodexoCardOption.expiryYear = expiryYear
        // Digits only: "4111 1111" is sent as "41111111".
        sodexoCardOption.cardNumber = rawCardNumber.replace(blankSpace, "", true)
        sodexoCardOption.cvv = rawCvv
        sodexoCardOption.paymentType = PaymentType.SODEXO
        // The extra charge is copied only when BIN info is already attached to the option.
        sodexoCardOption.cardBinInfo?.additionalCharge = additionalCharge.value
    }

    /**
     * Checks the typed digits against supportedBins so an unsupported card is flagged before it is
     * complete.
     */
    fun validateCardBin(cardNumber: String) {
        if (supportedBins == null) {
            clearCardNotSupported()
            return
        }
        if (supportedBins?.isEmpty() == true) {
            showCardNotSupported()
            return
        }

        // Short input passes when any supported BIN begins with it: with ["411111"], typing "4111"
        // passes and "5" fails.
        if (cardNumber.length <= 5) {
            val isSupported = supportedBins?.any { it.startsWith(cardNumber) } == true
            if (!isSupported) {
                showCardNotSupported()
            } else {
                clearCardNotSupported()
            }
        } else if (supportedBins?.contains(cardNumber.take(6)) == false) {
            showCardNotSupported()
        } else {
            clearCardNotSupported()
        }
    }

    /**
     * Handles UI changes when card number field receives or loses focus.
     * Updates error states, helper messages, and validation flags based on input.
     *
     * @param hasFocus true when card number field is focused, false otherwise
     */
    fun onCardNumberFocusChanged(hasFocus: Boolean) {
        // Gaining focus re-runs the full number check so the error and hint match the current
        // text.
        if (hasFocus) {
            onCardNumberChanged()
            isCardNumberFocused = true

            // Only show hint if no validation error
            if (cardNumberError.value == null) {
                showCardNumberHint.value = true
            }
        } else {
            isCardNumberFocused = false
            if (isCardNumberValid) {
                // On losing focus a valid number shows offer text if an offer is pending; if an
                // offer is applied it sets isBankDown; otherwise it clears the error.
                if (!offerDetail.isNullOrEmpty() && !isOfferApplied) {
                    cardNumberHelper.value = offerDetail
                } else if (isOfferApplied) {
                    isBankDown.value = isOfferApplied
                } else {
                    cardNumberError.value = null
                }
            } else {
                // An invalid number shows the bank's message when there is one, else a credit,
                // debit or generic error.
                if (bankMessage.isNullOrEmpty()) {
                    validateCardTypeError()
                } else {
                    cardNumberError.value = bankMessage
                }
            }
        }
    }

    /**
     * Returns true if the given card scheme is allowed for the current payment mode.
     * Used to enforce Sodexo / non-Sodexo payment rules.
     */
    fun isSchemeAllowed(scheme: CardScheme?): Boolean {
        // Sodexo cards are allowed only in Sodexo mode and other schemes only outside it; a null
        // scheme is never allowed. For example, VISA in "Sodexo" mode gives false.
        return scheme != null && ((scheme == CardScheme.SODEXO && paymentMode == "Sodexo") || (scheme != CardScheme.SODEXO && paymentMode != "Sodexo"))
    }

    /**
     * Marks the card as supported again after a BIN check passes.
     */
    fun clearCardNotSupported() {
        isCardSupported = true
        // The error stays when SI is unsupported, so the message set in onCardBinInfo is not wiped
        // out.
        if(isSiSupported){
            cardNumberError.value = null
        }

    }

    // Prepares the card payload before proceeding
    fun populateCard(card: CardOption) {
        card.expiryMonth = expiryMonth
        card.expiryYear = expiryYear
        card.cardNumber = rawCardNumber.replace(blankSpace, "", true)
        card.cvv = rawCvv
        card.paymentType = PaymentType.CARD
        card.cardBinInfo?.additionalCharge = additionalCharge.value
    }

    /**
     * Handles UI state when the selected card scheme is not supported
     * for the current payment flow and sets an appropriate error message.
     *
     * @param cardScheme The detected card scheme.
     */
    fun showSchemeNotSupported(cardScheme: CardScheme?) {
        // The number is always marked invalid here, even when neither case below matches and no
        // message is set, for example with a null scheme.
        isCardNumberValid = false

        when {
            cardScheme == CardScheme.SODEXO && paymentMode != "Sodexo" -> {
                cardNumberError.value =
                    applicationContext.getString(R.string.payu_card_not_supported_error_for_ccdc)
            }

            cardScheme != CardScheme.SODEXO && paymentMode == "Sodexo" -> {
                cardNumberError.value =
                    applicationContext.getString(R.string.payu_card_not_supported_for_sodexo_payments)
            }
        }
    }

    /**
     * Decides which payment flow to execute based on card scheme:
     * - If scheme is SODEXO, processes Sodexo payment with sodexoCardOption.
     *
     */
    open fun preparePayment() {
        // The detected scheme chooses which option gets filled here and which one is sent below,
        // so both steps always use the same option.
        if (cardScheme.value == CardScheme.SODEXO) {
            populateSodexoCard(sodexoCardOption)
        } else {
            populateCard(cardOption)
        }
        // When SI params exist, ccCategory receives the card type's enum name and ccCardType
        // receives the card category.
        val siParams=getSiParams()
        if(siParams!=null){
            siParams.ccCategory=cardOption.cardBinInfo?.cardType?.name
            siParams.ccCardType=cardOption.cardBinInfo?.cardCategory
        }

        if (cardScheme.value == CardScheme.SODEXO) {
            makePayment(sodexoCardOption)
        } else {
            makePayment(cardOption)
        }
    }

    /**
     * Returns null when no api layer or no SI params are set up, which the SI checks treat as SI
     * not in use.
     */
    fun getSiParams(): PayUSIParams? {
        val apiLayer = SdkUiInitializer.apiLayer
        return apiLayer?.payUPaymentParams?.payUSIParams
    }

    /**
     * Sets a card number error matching the detected card type, but never replaces an error
     * already shown and does nothing when the CVV check is overridden.
     */
    fun validateCardTypeError() {
        if (isCvvOverridden.value == true) return
        if (cardNumberError.value != null) return
        if (cardType.value != null) {
            if (cardType.value == CardType.CC) {
                cardNumberError.value = applicationContext.getString(R.string.payu_credit_card_number_error)
            } else {
                cardNumberError.value = applicationContext.getString(R.string.payu_debit_card_number_error)
            }
        } else {
            cardNumberError.value = applicationContext.getString(R.string.payu_card_number_error)
        }
    }


    /**
     * Publishes whether SI params exist; called from init, so it reflects the api layer at
     * construction time.
     */
    fun refreshSiSupport() {
        val enabled = getSiParams() != null
        isSiEnabled.value = enabled
    }

    // Shows the "what is CVV/CSC" help text block.
// - Always shows the toggle state
// - Sets the appropriate header + description based on card scheme
// - AMEX → uses "CSC" wording
// - Others → uses "CVV" wording
    fun showCvvHelp() {
        isCvvHelpVisible.value = true
        // AMEX is detected either by the current scheme or by "AMEX" appearing in lastCardNumber;
        // either one switches to CSC wording.
        val primary = cardScheme.value != CardScheme.AMEX &&
                lastCardNumber?.contains(CardScheme.AMEX.name) != true

        if (primary) {
            cvvHelp.value = CheckoutUiState(
                applicationContext.getString(R.string.payu_what_is_cvv),
                applicationContext.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
        } else {
            cvvHelp.value = CheckoutUiState(
                applicationContext.getString(R.string.payu_what_is_csc),
                applicationContext.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )

        }
    }

    /**
     * Called whenever the user types in the card number field.
     * Handles BIN logic, UI updates, validations, and error messages.
     */
    fun onCardNumberChanged() {

        // The flow is: check against supported BINs, start or reuse a BIN lookup, then run the
        // length and checksum check.
        val cardNumber = rawCardNumber.replace(blankSpace, "", true)

        // Validate card number against supported BINs
        if (cardNumber.isNotEmpty()) {
            validateCardBin(cardNumber)
        } else {
            cardNumberError.value = null
        }

        when {
            cardNumber.length > 5 -> {
                // Handle BIN (first 6 digits)
                if (cardNumber.take(6) != cachedBin) {
                    cachedBin = cardNumber.take(6)
                    shouldRefreshState = true
                    // The result arrives later in onCardBinInfo, which runs validateCardNumber
                    // again.
                    SdkUiInitializer.apiLayer?.getCardBinInfo(cardNumber.take(6), this)

                    if (!isSavedCard.value!!) {
                        // Handle Offer Details
                        val cardOption = cardOption.apply {
                            paymentType = PaymentType.CARD
                            setCardNumber(cardNumber.take(6))
                        }
                        offerDetail = null
                        SdkUiInitializer.apiLayer?.checkOfferDetails(
                            cardOption,
                            this@CardViewModel
                        )
                    }
                } else if (!isSchemeAllowed(cardScheme.value)) {
                    showSchemeNotSupported(cardScheme.value)
                }

                // In EMI mode the bank message is never shown.
                if (!bankMessage.isNullOrEmpty() && !noBankMessage && paymentMode != "EMI") {
                    cardNumberError.value = bankMessage
                }
            }

            else -> {
                // Clear state when input is short
                isCardNumberValid = false
                noBankMessage = true

                if (paymentMode != "Sodexo") {
                    isBinLookedUp = false
                    shouldRefreshState = true
                }
                bankMessage = null

                // AMEX is guessed from the prefix before any lookup: "34" or "371" matches, a lone
                // "3" does not. The icon and length limit switch at once.
                if (Regex("^3[47][\\d]+").matches(cardNumber)) {
                    cachedBin = cardNumber
                    applyBinInfo(CardBinInfo().apply {
                        cardScheme = CardScheme.AMEX
                    })
                } else {
                    // Any other short input drops the cached BIN, offer state and error, and
                    // resets the scheme to unknown.
                    cachedBin = null
                    offerDetail = null
                    isOfferApplied = false
                    cardNumberError.value = null
                    applyBinInfo(null)
                }
            }
        }
        validateCardNumber()
    }

    /**
     * Called whenever the CVV input changes.
     * Validates CVV based on card scheme and updates UI accordingly.
     */
    fun onCvvChanged() {
        // Typing in the CVV also flags an expiry or card number earlier in the form that is still
        // invalid.
        if (!isExpiryValid) {
            expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
        }
        if (!isCardNumberValid) {
            validateCardTypeError()
        }
        // An empty CVV passes only for the SMAE scheme.
        isCvvValid = rawCvv.isNotEmpty() && CardValidator.isValidCvv(
            cardScheme.value, rawCvv.length
        ) || rawCvv.isEmpty() && cardScheme.value == CardScheme.SMAE

        // While focused only the show flag is raised and cvvError is left as it is; after focus
        // leaves the error text is cleared.
        if (isCvvFocused) {
            showCvvError.value = true
        } else {
            cvvError.value = null
        }

        updateFormValidity()
    }

    /**
     * Called whenever the expiry input changes.
     * Validates the MM/yy expiry and updates UI accordingly.
     */
    fun onExpiryChanged() {
        if (!isCardNumberValid) {
            validateCardTypeError()
        }

        when {
            // Partial input such as "03/2" is invalid but shows no error text until five
            // characters are typed.
            rawExpiry.length < 5 -> {
                if (isExpiryFocused) {
                    showExpiryError.value = true
                } else {
                    expiryError.value = null
                }
                isExpiryValid = false
            }

            rawExpiry.length == 5 -> {
                // Accepts only MM/yy with a month from 01 to 12, e.g. "03/27"; "13/27" fails here
                // before parsing.
                val isValidExpiry = if (Regex("^(0?[1-9]|1[0-2])[/][0-9]{2}$").matches(rawExpiry)) {
                    val dateFormat = SimpleDateFormat("MM/yy", Locale.getDefault())
                    val expiryDate = dateFormat.parse(rawExpiry)
                    val currentDate = Calendar.getInstance().time
                    val currentMonth = dateFormat.format(currentDate)
                    // The parsed date is midnight on the first of that month, so the current month
                    // fails after(); matching the formatted month keeps a card that expires this
                    // month valid.
                    expiryDate.after(currentDate)
                            // The current month is still a valid expiry
                            || currentMonth == rawExpiry
                } else {
                    false
                }

                if (isValidExpiry) {
                    val (month, year) = rawExpiry.split("/")
                    expiryMonth = month
                    expiryYear = try {
                        // SimpleDateFormat maps a two-digit year into the century window around
                        // today, so "27" becomes "2027"; a parse failure stores "00".
                        SimpleDateFormat("yy", Locale.getDefault()).parse(year)?.let {
                            SimpleDateFormat("yyyy", Locale.getDefault()).format(it)
                        } ?: "00"
                    } catch (e: ParseException) {
                        "00"
                    }

                    if (isExpiryFocused) {
                        showExpiryError.value = true
                    } else {
                        expiryError.value = null
                    }
                    isExpiryValid = true
                } else {
                    isExpiryValid = false
                    expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
                }
            }
        }
        updateFormValidity()
    }

    fun updateFormValidity() {
        // Overridden expiry skips the expiry check and overridden CVV skips the CVV check. A name
        // is checked only when it is required. The form stays invalid until a BIN lookup has
        // succeeded and cleared shouldRefreshState, and while an offer is applied. A saved card
        // additionally needs isCvvRequiredPending.
        isFormValid.value = (isCvvOverridden.value == true || isCvvValid) && isCardNumberValid && (isExpiryOverridden.value == true || isExpiryValid) && (!isNameRequired || isCardHolderValid.value == true) && (!isSavedCard.value!! || isCvvRequiredPending) && (isInternational.value != true || isInternationalAllowed) && !isOfferApplied && isBinLookedUp && !shouldRefreshState
    }

    /**
     * Checks the length for the detected scheme, then the Luhn checksum, then the bank, support
     * and scheme rules; all must pass for the number to be valid.
     */
    fun validateCardNumber() {
        val cardNumber = rawCardNumber.replace(blankSpace, "", true)
        // Expected card number length for the detected scheme
        val isValidLength = when (cardScheme.value) {
            // Unknown schemes get the broad 13 to 19 digit range, the same as Visa and Maestro.
            CardScheme.MAES, CardScheme.SMAE, CardScheme.VISA -> cardNumber.length in 13..19
            CardScheme.JCB, CardScheme.RUPAY, CardScheme.RUPAYCC, CardScheme.MAST, CardScheme.DISCOVER, CardScheme.SODEXO -> cardNumber.length == 16
            CardScheme.AMEX -> cardNumber.length == 15
            CardScheme.DINR -> cardNumber.length == 14
            else -> cardNumber.length in 13..19
        }
        if (isValidLength) {
            var sum = 0
            var double = false
            // Goes from the rightmost digit and doubles every second one; a doubled 8 becomes 16,
            // and 1 + 6 = 7 is added. The total must be a multiple of 10.
            for (i in cardNumber.length - 1 downTo 0) {
                var digit = cardNumber.substring(i, i + 1).toInt()
                if (double) {
                    digit *= 2
                    if (digit > 9) digit = 1 + (digit % 10)
                }
                sum += digit
                double = !double
            }
            // A correct checksum still fails while a bank message, unsupported BIN or unsupported
            // SI is in place.
            if (sum % 10 == 0 && noBankMessage && isCardSupported && isSiSupported) {
                if (!isSchemeAllowed(cardScheme.value)) {
                    showSchemeNotSupported(cardScheme.value)
                } else {
                    if (isCardNumberFocused) {
                        cardNumberColor.value = R.color.payu_color_0065ff
                        showCardNumberHint.value = true
                    } else {
                        cardNumberError.value = null
                    }
                    isCardNumberValid = true
                    cardNumberError.value=null
                }
            } else {
                isCardNumberValid = false
            }
        } else {
            isCardNumberValid = false
        }

        // Handle the error or helper message when no validation error exist
        if(cardNumberError.value.isNullOrEmpty()){
            if(!offerDetail.isNullOrEmpty() && !isOfferApplied){
                cardNumberHelper.value=offerDetail
            } else {
                isBankDown.value = isOfferApplied
            }
        }
        updateFormValidity()
    }

    /**
     * Handles the result of BIN lookup API call.
     * Updates UI states, checks for SI support, triggers lookup API if needed,
     * and applies card info if valid.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        // A null result or fewer than six digits resets the lookup state; otherwise the scheme,
        // charges and messages are applied, and the number is checked again at the end.
        val cardNumber = rawCardNumber.replace(blankSpace, "", true)
        // Both options get the result, so whichever one preparePayment picks carries the BIN info.
        cardOption.apply {
            setCardBinInfo(cardBinInfo)
        }
        sodexoCardOption.setCardBinInfo(cardBinInfo)

        val siParams=getSiParams()
        // SI support is enforced only when SI params exist; a null result or a missing flag counts
        // as unsupported.
        if(siParams!=null){
            when (cardBinInfo?.isSiSupported) {
                true -> {
                    isSiSupported = true
                }
                else -> {
                    isSiSupported = false
                    cardNumberError.value = applicationContext.getString(R.string.payu_card_not_supported_error)
                }
            }
        }

        if (cardBinInfo != null && cardNumber.length >= 6) {
            isBinLookedUp = true
            cachedBin = cardNumber.take(6)
            // Records the BIN that this result belongs to on the info itself.
            cardBinInfo.binNumber = cachedBin.toString()
            // Non-domestic cards also trigger the lookup API, whose result goes to LookupCallback.
            if (!cardBinInfo.isDomestic) {
                SdkUiInitializer.apiLayer?.callLookupApi(
                    cardOption, LookupCallback(this)
                )
            }
            // applyBinInfo sets shouldRefreshState to true, so the branches below must run after
            // it and decide whether it is cleared.
            applyBinInfo(cardBinInfo)
            if (!isSchemeAllowed(cardScheme.value)) {
                showSchemeNotSupported(cardScheme.value)

            } else if (cardBinInfo.message != null && paymentMode != "EMI") {
                isCardNumberValid = false
                bankMessage = cardBinInfo.message
                cardNumberError.value = cardBinInfo.message
                noBankMessage = false
                shouldRefreshState = true
            } else {
                noBankMessage = true
                bankMessage = null
                shouldRefreshState = false
            }

        } else {
            cachedBin = null
            // Sodexo mode keeps its earlier lookup flags, so a missing result does not reset its
            // form state.
            if (paymentMode != "Sodexo") {
                isBinLookedUp = false
                shouldRefreshState = true
            }
            applyBinInfo(null)
        }

        validateCardNumber()
    }

    /**
     * Called when the API request has failed
     */
    override fun onError(errorResponse: ErrorResponse) {
        // Failed SDK requests only show a toast; the form state is left unchanged.
        AnalyticsLogger.ErrorToaster.showError(applicationContext, errorResponse.errorMessage)
    }

    /**
     * Called when offer details are received for card option.
     * Updates offer helper text if available and not conflicting with validation errors.
     */
    override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
        if (paymentMode.isOfferAvailable) {
            val options = paymentMode.optionDetail
            if (!options.isNullOrEmpty()) {
                // Only the first option is read, and only when it is a CardOption.
                val cardOptions = options[0] as? CardOption
                if (cardOptions != null) {
                    // The offer data is stored on the payment option even when the helper text is
                    // not shown.
                    cardOption.setOfferDetail(cardOptions.offerDetail)
                    cardOption.setOfferKey(cardOptions.offerKey)
                    // An error on screen or an offer already applied keeps the helper text and
                    // offerDetail unchanged.
                    if (!cardNumberError.value.isNullOrEmpty() || isOfferApplied) {
                        return
                    }
                    cardNumberHelper.value = cardOptions.offerDetail
                    offerDetail = cardOptions.offerDetail
                }
            }
        }
    }

    /**
     * No progress dialog is shown while fetching card BIN info
     */
    override fun showProgressDialog(showDialog: Boolean) {}
}
