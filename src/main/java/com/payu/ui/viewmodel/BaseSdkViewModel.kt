/*
 * Base AndroidViewModel for the option-entry screens. It holds the flags that screens and
 * subclasses set while checking input, the card being entered, the chosen EMI plan, the option
 * list, and the live data the screens draw. refreshState turns those flags into isSubmitEnabled
 * and has to be called again after any of them changes, as GenericOptionsFragment does after a
 * tenure is picked. setEmiOptions replaces the option list and posts it in one step.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType

/**
 * What an option-entry screen's view model shares: its options, the card being entered, the
 * validity flags and whether the form may be submitted.
 */
open class BaseSdkViewModel(application: Application, mParam: Map<String, Any?>) : AndroidViewModel(application) {

    val applicationContext: Application = application

    /**
     * Set while input is checked and read together by refreshState.
     */
    var isCardValid = false
    var isCardCheckDone = false
    var isCardLoading = false
    var isPhoneValid = false
    var isEmiRequested = false
    var supportedBinList: ArrayList<String>? = null

    /** The card the user enters, and the plan chosen. */
    val cardOption = CardOption()
    var selectedEmiOption: EMIOption? = null

    private var options: ArrayList<PaymentOption> = ArrayList()
    /**
     * The same list that setEmiOptions stored, not a copy.
     */
    val emiOptions: ArrayList<PaymentOption> get() = options

    val showEligibilityError = MutableLiveData<Boolean>()
    val emiOptionsLiveData = MutableLiveData<ArrayList<PaymentOption>>()
    val showSubmitButton = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val mobileNumberVisible = MutableLiveData<Boolean>()
    val cardNumberLabel = MutableLiveData<String?>()
    val bankNameVisible = MutableLiveData<Boolean>()
    val bankNameLiveData = MutableLiveData<String?>()
    val bankLogoLiveData = MutableLiveData<Bitmap>()
    /** Whether the form may be submitted now. */
    val isSubmitEnabled = MutableLiveData(false)

    /**
     * Stores the list and posts it, so emiOptions and the live data hold the same list.
     */
    fun setEmiOptions(list: ArrayList<PaymentOption>) {
        options = list
        emiOptionsLiveData.value = list
    }

    /** A plan is chosen, the phone (when asked for) is valid, and a card, when checked, is valid. */
    fun refreshState() {
        // Submit is enabled only when a plan is chosen, the phone is hidden or valid, no card
        // check is running, any card check that finished found the card valid, and no eligibility
        // error is showing. For example, a plan chosen with isCardCheckDone true and isCardValid
        // false gives false.
        isSubmitEnabled.value = selectedEmiOption != null && (mobileNumberVisible.value != true || isPhoneValid) && !isCardLoading &&
            (!isCardCheckDone || isCardValid) && showEligibilityError.value != true
    }

    /** Takes the entered card: its number without spaces, and the card payment type. */
    fun validateCardOption(cardOption: CardOption) {
        // Spaces are removed, so "1234 5678" becomes "12345678"; a null number stays null.
        cardOption.cardNumber = cardOption.cardNumber?.replace(" ", "")
        cardOption.paymentType = PaymentType.CARD
    }

    /**
     * Does nothing here; subclasses override it.
     */
    open fun submitPayment() {}
}
