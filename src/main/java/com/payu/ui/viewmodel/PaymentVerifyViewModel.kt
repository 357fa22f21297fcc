/*
 * Drives a screen where the user enters a wallet phone number or a UPI ID, checks it for
 * eligibility and then pays. The constructor reads the payment model, sets phoneFlow, fills the
 * title, image, note and input limits through applyPaymentOption, and records whether USI params
 * exist. Typing goes through validateNumber, which only sets inputValid, while verifyInput checks
 * the format and calls verifyEligibilityAPI with this object as listener. The answer comes back in
 * eligibilityDetails. The screen reads its state from the LiveData fields, and the entered value
 * is written into the shared paymentOption before verifying and before paying.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsLogger
import com.payu.ui.model.utils.CheckoutUtils
import java.util.regex.Pattern

/**
 * mParam must hold a PaymentModel under "paymentModel"; if it does not, the cast in init throws
 * and the view model is never built.
 */
class PaymentVerifyViewModel(application: Application, mParam: Map<String, Any>) :
    AndroidViewModel(application), VerifyServiceListener {
    var applicationContext: Application = application
    /**
     * This object is changed in place: verifyInput and submitPayment write phoneNumber or vpa into
     * it. Both also cast it to WalletOption or UPIOption based on paymentType, so the type and the
     * class must match or the cast throws.
     */
    var paymentOption: PaymentOption? = null
    var paymentType: PaymentType? = null
    var paymentFlowState: PaymentFlowState? = null

    val bankName: MutableLiveData<String?> = MutableLiveData()
    val bankNameHint: MutableLiveData<String?> = MutableLiveData()
    val inputLabel: MutableLiveData<String?> = MutableLiveData()
    val inputMinLength: MutableLiveData<Int> = MutableLiveData()
    val inputMaxLength: MutableLiveData<Int> = MutableLiveData()
    val paymentImage: MutableLiveData<Bitmap> = MutableLiveData()
    val phoneNumberText: MutableLiveData<String> = MutableLiveData()
    val messageText: MutableLiveData<String> = MutableLiveData()
    val messageColor: MutableLiveData<Int> = MutableLiveData()
    val borderDrawable: MutableLiveData<Int> = MutableLiveData()

    val inputVisible: MutableLiveData<Boolean> = MutableLiveData()
    val progressVisible: MutableLiveData<Boolean> = MutableLiveData()
    val messageVisible: MutableLiveData<Boolean> = MutableLiveData()
    val phoneErrorVisible: MutableLiveData<Boolean> = MutableLiveData()
    val simHintVisible: MutableLiveData<Boolean> = MutableLiveData()

    val verifyButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()
    val inputValid: MutableLiveData<Boolean?> = MutableLiveData()
    val verifying: MutableLiveData<Boolean> = MutableLiveData()
    val verified: MutableLiveData<Boolean> = MutableLiveData()
    val usiParamsAvailable: MutableLiveData<Boolean> = MutableLiveData()
    val vpaSupported: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * True only when the flow state was PHONE at construction. onPhoneNumberChanged clears it, and
     * onFocusChanged reads it to decide whether to show the phone error.
     */
    var phoneFlow: Boolean = false
    /**
     * Stays unset unless the type is WALLET or UPI. Holds null when the configured note list is
     * empty, "" when there is no list or no note matches, and otherwise the matching note text.
     */
    var customNoteText: MutableLiveData<String?> = MutableLiveData()
    var pendingFlag: Boolean = false

    /**
     * paymentFlowState must be assigned before initPhoneFlag runs, because that method reads it.
     */
    init {
        val model = mParam["paymentModel"] as PaymentModel
        paymentOption = model.paymentOption
        paymentType = paymentOption?.paymentType
        paymentFlowState = model.paymentFlowState
        initPhoneFlag()
        applyPaymentOption(paymentOption, paymentType, paymentFlowState?.paymentState)
        updateUsiAvailability()
    }

    fun initPhoneFlag() {
        val state = paymentFlowState?.paymentState
        phoneFlow = state == PaymentState.PHONE
    }

    /**
     * The type picks the title, image and custom note, and the state picks the input length
     * limits. When the type is null, branding is skipped, but the input is still shown and the
     * spinner hidden.
     */
    fun applyPaymentOption(option: PaymentOption?, type: PaymentType?, state: PaymentState?) {
        if (type != null) {
            when (type) {
                PaymentType.WALLET -> {
                    bankName.value = option?.bankName
                    bankNameHint.value = option?.bankName

                    // The bitmap arrives later through the listener. option!! throws if the model
                    // had no payment option.
                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(option!!, false, R.drawable.payu_wallet),
                        object : OnFetchImageListener {
                            override fun onImageGenerated(bitmap: Bitmap) {
                                paymentImage.value = bitmap
                            }
                        })

                    // Example: notes [A: WALLET → "x", B: UPI,WALLET → "y"] give "y", because the
                    // loop keeps overwriting the text and the later note wins.
                    val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                    // An empty list clears the note; otherwise the last matching note wins
                    var customNoteText: String? = ""
                    // An empty list and a missing list are told apart on purpose: empty gives
                    // null, missing leaves "".
                    if (customNoteDetails != null && customNoteDetails.isEmpty()) {
                        customNoteText = null
                    } else if (customNoteDetails != null) {
                        for (note in customNoteDetails) {
                            if (note.custom_note_category?.contains(PaymentType.WALLET) == true) {
                                customNoteText = note.custom_note
                            }
                        }
                    }
                    this.customNoteText.value = customNoteText
                }
                PaymentType.UPI -> {
                    // For UPI the title comes from a string resource, not from the option, and the
                    // hint is cleared.
                    bankName.value = applicationContext.getString(R.string.payu_pay_by_upi_id)
                    bankNameHint.value = ""

                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(option!!, false, R.drawable.payu_bhim_upi),
                        object : OnFetchImageListener {
                            override fun onImageGenerated(bitmap: Bitmap) {
                                paymentImage.value = bitmap
                            }
                        })

                    val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                    // An empty list clears the note; otherwise the last matching note wins
                    var customNoteText: String? = ""
                    if (customNoteDetails != null && customNoteDetails.isEmpty()) {
                        customNoteText = null
                    } else if (customNoteDetails != null) {
                        for (note in customNoteDetails) {
                            if (note.custom_note_category?.contains(PaymentType.UPI) == true) {
                                customNoteText = note.custom_note
                            }
                        }
                    }
                    this.customNoteText.value = customNoteText
                }
                else -> {}
            }
        }

        inputVisible.value = true
        progressVisible.value = false

        if (state != null) {
            when (state) {
                PaymentState.PHONE -> {
                    // These limits only reach the view. verifyInput applies its own 3 to 120
                    // character check to UPI IDs.
                    inputMinLength.value = 2
                    inputMaxLength.value = 10
                    inputLabel.value = applicationContext.getString(R.string.payu_phone_number)
                }
                PaymentState.VPA -> {
                    inputMinLength.value = 3
                    inputMaxLength.value = 100
                    inputLabel.value = applicationContext.getString(R.string.payu_upi_id)
                }
                else -> {}
            }
        }
    }

    /**
     * Returns the screen to a retryable state: button enabled, spinner and verified flags off,
     * plus a red message and a red border.
     */
    fun showError(message: String) {
        verifyButtonEnabled.value = true
        verifying.value = false
        verified.value = false
        progressVisible.value = false
        messageVisible.value = true
        messageText.value = message
        messageColor.value = R.color.payu_color_de350b
        borderDrawable.value = R.drawable.payu_rounded_corner_image_red
    }

    /**
     * && binds tighter than ||, so the error stays hidden when the SIM is reported absent or when
     * this is not the phone flow. Otherwise the phone error and the SIM hint are shown.
     */
    fun onFocusChanged(focused: Boolean) {
        if (focused) {
            val telephonyManager = applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (telephonyManager != null && telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT || !phoneFlow) {
                phoneErrorVisible.value = false
            } else {
                phoneErrorVisible.value = true
                simHintVisible.value = true
            }
            borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            // focusout
            phoneErrorVisible.value = true
            borderDrawable.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    /**
     * Runs only once, from init, so later changes to the params are not picked up.
     */
    fun updateUsiAvailability() {
        val params = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        usiParamsAvailable.value = params != null
    }

    /**
     * Clears the verified state and the message on every call, so editing after a successful
     * verify requires verifying again.
     */
    fun validateNumber(value: String) {
        verified.value = false
        verifyButtonEnabled.value = true
        progressVisible.value = false
        messageVisible.value = false

        val type = paymentType
        if (type != null) {
            when (type) {
                PaymentType.UPI -> {
                    val params = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
                    if (params != null) {
                        // A UPI ID counts as valid here once it is non-blank; the real format
                        // check happens in verifyInput.
                        inputValid.value = value.trim().isNotEmpty()
                        messageText.value = applicationContext.getString(R.string.payu_vpa_supported_text)
                        messageVisible.value = true
                        messageColor.value = R.color.payu_color_0065ff
                    } else {
                        inputValid.value = value.trim().isNotEmpty()
                    }
                }
                PaymentType.WALLET -> {
                    // matches() needs the whole string to match, so this means exactly 10 digits
                    // starting with 6 to 9. "9876543210" passes, while "5876543210" and "98765"
                    // fail. The value is not trimmed, so a trailing space fails too. Other payment
                    // types leave inputValid as it was.
                    val pattern = Pattern.compile("[6789][0-9]{9}?")
                    val matcher = pattern.matcher(value)
                    inputValid.value = matcher.matches()
                }
                else -> {}
            }
        }
    }

    /**
     * Writes the trimmed value into the shared option, replacing whatever verifyInput stored. It
     * then sends a new PaymentModel that reuses this flow state, with a toolbar built from the
     * option's additional charge.
     */
    fun submitPayment(value: String) {
        val cleanValue = value.trim()
        val type = paymentType
        if (type != null) {
            when (type) {
                PaymentType.WALLET -> {
                    val wallet = paymentOption as WalletOption
                    wallet.phoneNumber = cleanValue

                    SdkUiInitializer.apiLayer?.makePayment(
                        PaymentModel().apply {
                            this.paymentOption = wallet
                            this.paymentFlowState = this@PaymentVerifyViewModel.paymentFlowState
                        },
                        CheckoutUtils.getToolbar(applicationContext, wallet.additionalCharge, null)
                    )
                }
                PaymentType.UPI -> {
                    val upi = paymentOption as UPIOption
                    upi.vpa = cleanValue

                    SdkUiInitializer.apiLayer?.makePayment(
                        PaymentModel().apply {
                            this.paymentOption = upi
                            this.paymentFlowState = this@PaymentVerifyViewModel.paymentFlowState
                        },
                        CheckoutUtils.getToolbar(applicationContext, upi.additionalCharge, null)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Keeps the last 10 characters after trimming, so "+91 9876543210" becomes "9876543210". It
     * clears phoneFlow, so later focus no longer shows the phone error, and it verifies at once.
     */
    fun onPhoneNumberChanged(value: String) {
        phoneFlow = false
        phoneNumberText.value = value.trim().takeLast(10)
        // Uses the value just set, so the !! cannot fail here.
        verifyInput(phoneNumberText.value!!)
    }

    fun verifyInput(value: String) {
        val cleanValue = value.trim()
        // Blank input returns without touching any state, so an earlier error or success message
        // stays on screen.
        if (cleanValue.isEmpty()) return

        val type = paymentType
        if (type == null) return

        when (type) {
            // Wallet numbers get no local format check here; any non-blank value goes to the
            // eligibility API.
            PaymentType.WALLET -> {
                verifying.value = true
                verifyButtonEnabled.value = false
                val wallet = paymentOption as WalletOption
                wallet.phoneNumber = cleanValue
                // Passes this view model as the listener, so the result arrives in
                // eligibilityDetails.
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(wallet, this)
            }
            PaymentType.UPI -> {
                // cleanValue is already known to be non-empty, so only the length bounds matter
                // here.
                if (cleanValue.isNotEmpty() && cleanValue.length >= 3 && cleanValue.length <= 120) {
                    // Each side of @ needs at least three characters: a leading alphanumeric, one
                    // or more middle characters and a trailing alphanumeric. So "abc@xyz" matches,
                    // but "ab@xyz" fails even though it passes the length check above.
                    val pattern = Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9-._]{1,118}[a-zA-Z0-9]+@[a-zA-Z0-9]+[a-zA-Z0-9-.]{1,118}[a-zA-Z0-9]+$")
                    val matcher = pattern.matcher(cleanValue)
                    if (matcher.matches()) {
                        verifying.value = true
                        verifyButtonEnabled.value = false
                        val upi = paymentOption as UPIOption
                        upi.vpa = cleanValue
                        SdkUiInitializer.apiLayer?.verifyEligibilityAPI(upi, this)
                    } else {
                        showError(applicationContext.getString(R.string.payu_invalid_vpa))
                    }
                } else {
                    showError(applicationContext.getString(R.string.payu_invalid_vpa))
                }
            }
            else -> {}
        }
    }

    /**
     * status true marks the input verified, disables the button, shows the green success message
     * and sets progressVisible. A null status changes nothing, so verifying stays true from
     * verifyInput.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        if (apiResponse.status == true) {
            paymentType?.let {
                AnalyticsLogger.logPaymentEvent(applicationContext, "Verify Clicked", it, true)
            }
            verifyButtonEnabled.value = false
            verifying.value = false
            verified.value = true
            messageVisible.value = true
            messageText.value = apiResponse.successMessage
            messageColor.value = R.color.payu_color_36b37e
            progressVisible.value = true

        } else if (apiResponse.status == false) {
            // For a UPI failure while USI params exist, a neutral "VPA supported" message replaces
            // the error. No analytics event is logged in this case.
            if (paymentType == PaymentType.UPI &&
                SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
            ) {
                // messageColor is not set here, so the message keeps whatever color was last
                // applied.
                vpaSupported.value = true
                messageText.value = applicationContext.getString(R.string.payu_vpa_supported_text)
                messageVisible.value = true
                verifyButtonEnabled.value = true
                verifying.value = false
                verified.value = false
                progressVisible.value = false
            } else {
                paymentType?.let {
                    AnalyticsLogger.logPaymentEvent(applicationContext, "Verify Clicked", it, false)
                }
                // All other failures log a failed "Verify Clicked" event and show the server's
                // error message in red.
                showError(apiResponse.errorMessage)
            }
        }
    }
}
