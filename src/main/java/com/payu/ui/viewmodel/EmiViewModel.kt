/*
 * Drives the EMI payment form: it sets up the screen from the payment state and the EMI options
 * passed in, checks the card and mobile inputs, asks for an eligibility check, and starts the
 * payment. The constructor loads the options first and then configures the UI, because the
 * configuration reads the first option. A valid mobile number sends that first option to the
 * eligibility API with this object as listener, and eligibilityDetails later clears the verifying
 * flag and publishes the eligible options. submitPayment fills the selected EMI option from the
 * card option and the typed phone number, then hands it to the API layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutUtils
import java.util.regex.Pattern

class EmiViewModel(application: Application, mParam: Map<String, Any?>) :
    BaseSdkViewModel(application, mParam), VerifyServiceListener {

    val mobileMessage: MutableLiveData<String> = MutableLiveData()

    val verifying = MutableLiveData<Boolean>()

    val subtitle: MutableLiveData<String> = MutableLiveData()

    val emiCount = MutableLiveData<Int>()

    val isEditable = MutableLiveData<Boolean>()

    val eligibilityFailed = MutableLiveData<Boolean>()

    val eligibilityMessage = MutableLiveData<String?>()

    val headerText = MutableLiveData<String>()

    val noEligibleOptions = MutableLiveData<Boolean>()

    var cardNumberVisible = MutableLiveData<Boolean>()

    var cardNumberEditable = MutableLiveData<Boolean>()

    var phoneNumber = ""
    var cardNumber = ""

    private val paymentState: PaymentState? = mParam["paymentState"] as? PaymentState

    /**
     * Order matters here: configureForPaymentState reads emiOptions[0], so the options must be set
     * before it runs.
     */
    init {
        setEmiOptions(mParam["emiList"] as ArrayList<PaymentOption>)
        configureForPaymentState()
    }

    /**
     * to verify and validate Bajaj card number
     */
    fun validateCardNumber(bajajCardNumber: String) {
        val cardNo = bajajCardNumber.trim()
        // The flag is reset first, so empty or malformed input always leaves the card invalid.
        isCardValid = false
        if (cardNo.isNotEmpty()) {
            //is a valid luhn and begins with 203040
            val matchesRegex = Pattern.compile("^203040\\d{10}$")
                .matcher(cardNo).matches()

            // Luhn check: doubleUp starts false, so the rightmost digit is added as is and every
            // second digit going left is doubled. For example, 2030400000000002 gives 2·2 + 3·2 +
            // 4·2 + 2 = 20, which ends in 0, so it passes.
            isCardValid = if (matchesRegex) {
                // calc the total of all digits add the digits multiplied by two to an odd position (counting by 1-based, right to left) together (if the product of the multiplication is greater than 9,  add those  digits together)
                var total = 0
                var doubleUp = false
                for (i in cardNo.length - 1 downTo 0) {
                    var digit = cardNo.substring(i, i + 1).toInt()
                    if (doubleUp) {
                        digit *= 2
                        if (digit > 9) {
                            // A doubled digit of at most 18 has the digit sum value % 10 + 1. For
                            // example, 7·2 = 14 becomes 5.
                            digit = digit % 10 + 1
                        }
                    }
                    total += digit
                    doubleUp = !doubleUp
                }
                total % 10 == 0
            } else {
                false
            }
        }

        // The check is marked done and loading is cleared even for empty input, and refreshState
        // then re-derives the UI from these flags.
        isCardCheckDone = true
        isCardLoading = false
        refreshState()
    }


    /**
     * populate cardNumber in cardOption and other additional field
     */
    fun applyCardDetails(cardOption: CardOption) {
        // Used in place of validateCardOption in the ONLY_CARD_NUMBER state. It copies the typed,
        // trimmed number and forces the CARD type.
        cardOption.cardNumber = cardNumber.trim()
        cardOption.paymentType = PaymentType.CARD
    }

    /**
     * to validate mobile number
     */
    fun validateMobileNumber(mobileNumber: String) {
        val mobileNo = mobileNumber.trim()
        // With matches() the whole string must match, so exactly ten digits are needed and the
        // first must be 6 to 9. For example, "9876543210" passes and "5876543210" fails.
        isPhoneValid = mobileNo.isNotEmpty() &&
                Pattern.compile("[6789][0-9]{9}?").matcher(mobileNo).matches()

        if (isPhoneValid) {
            //verify eligibility
            (emiOptions[0] as? EMIOption)?.also { option ->
                option.phoneNumber = mobileNo
                // Only the first option is checked for eligibility. verifying stays true until
                // eligibilityDetails clears it.
                verifying.value = true
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
            }
        }

        refreshState()
    }

    /**
     * submit Payment
     */
    override fun submitPayment() {
        // Only the ONLY_CARD_NUMBER state takes the raw typed number. Every other state goes
        // through validateCardOption.
        if (paymentState != PaymentState.ONLY_CARD_NUMBER)
            validateCardOption(cardOption)
        else applyCardDetails(cardOption)

        //populate selected EMI option
        selectedEmiOption?.also { emiOption ->
            emiOption.cardNumber = cardOption.cardNumber
            emiOption.cardBinInfo = cardOption.cardBinInfo
            emiOption.phoneNumber = phoneNumber.trim()
            //set payment flow state
            val paymentFlowState = PaymentFlowState().apply {
                // The flow state carries this view model's payment state, not a new one.
                this.paymentState = this@EmiViewModel.paymentState
            }
            //request payment
            SdkUiInitializer.apiLayer?.makePayment(
                PaymentModel().apply {
                    this.paymentOption = emiOption
                    this.paymentFlowState = paymentFlowState
                },
                CheckoutUtils.getToolbar(applicationContext, emiOption.additionalCharge, null)
            )

        }
    }

    /**
     * Called when eligibility API completes
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        // A null option list and a list with no eligible EMIOption are handled the same way, as
        // the error case below.
        verifying.value = false

        //check if eligible option exists
        val eligibleOptions: ArrayList<PaymentOption>? =
            apiResponse.paymentOptionList?.mapNotNull {
                if ((it as? EMIOption)?.isEligible == true) it else null
            }?.let { ArrayList(it) }

        if (eligibleOptions.isNullOrEmpty()) {
            //show error that option not eligible
            isEmiRequested = false
            noEligibleOptions.value = true
            showEligibilityError.value = true
            eligibilityFailed.value = true
            // The API's own message is shown when it is present. Otherwise the not-eligible
            // resource text is used.
            eligibilityMessage.value = apiResponse.errorMessage.ifEmpty {
                applicationContext.getString(R.string.payu_emi_not_eligible_error)
            }
        } else {
            showEligibilityError.value = false
            eligibilityFailed.value = false
            eligibilityMessage.value = null
            eligibleOptions.also {
                emiOptionsLiveData.value = it
            }
        }
        refreshState()
    }

    /**
     * configure UI according to the payment State
     */
    fun configureForPaymentState() {

        // Defaults are applied first, so each state below only overrides what differs.
        showSubmitButton.value = true
        isEditable.value = true
        progressVisible.value = false

        headerText.value = applicationContext.getString(R.string.payu_enter_details)

        when (paymentState) {
            PaymentState.MOBILE_CARD_NUMBER -> {
                mobileNumberVisible.value = true
                // In this state the phone number starts out as valid.
                isPhoneValid = true

                headerText.value = applicationContext.getString(R.string.payu_enter_details)

                val hasEligibleOption =
                    emiOptions.any { (it as? EMIOption)?.isEligible == true }
                if (!hasEligibleOption) {
                    showEligibilityError.value = true
                    eligibilityFailed.value = true
                    eligibilityMessage.value = applicationContext.getString(R.string.payu_emi_not_eligible_error)
                }
                (emiOptions[0] as? EMIOption)?.also {
                    // An empty bin list is stored as null, so later code only has to test for
                    // null.
                    supportedBinList = if (it.supportedBins.isNullOrEmpty()) null
                    else it.supportedBins
                    mobileMessage.value =
                        applicationContext.getString(R.string.payu_mobile_number_registered_with_bank, it.bankName)
                }
            }

            PaymentState.ONLY_CARD_NUMBER -> {
                val emiOption = emiOptions[0] as? EMIOption

                cardNumberVisible.value = true
                cardNumberEditable.value = true
                cardNumberLabel.value = applicationContext.getString(R.string.payu_emi_card_number)

                bankNameVisible.value = true
                bankNameLiveData.value = emiOption?.bankName

                emiOption?.also {
                    // The bank logo arrives asynchronously, and bankLogoLiveData is set only when
                    // the callback fires.
                    SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(
                            it,
                            false,
                            R.drawable.payu_wallet
                        ),
                        object : OnFetchImageListener {
                            override fun onImageGenerated(bitmap: Bitmap) {
                                bankLogoLiveData.value = bitmap
                            }
                        })
                }
            }

            else -> {}
        }
    }
}
