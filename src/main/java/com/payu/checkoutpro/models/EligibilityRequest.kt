/*
 * One request class serves three eligibility checks. The option's payment type picks both the
 * command and its var1 value. The answer is reduced to a yes or no plus the gateway's message in
 * an ApiResponse for the verify listener. No progress dialog is shown or hidden here.
 */
package com.payu.checkoutpro.models

import android.app.Activity
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse

/**
 * Asks the gateway whether an option may pay: a UPI id (validateVPA), an EMI plan for the phone
 * (get_checkout_details with var1) or a wallet for the phone (get_eligible_payment_options).
 */
internal class EligibilityRequest(
    private val paymentOption: PaymentOption,
    private val apiLayer: PayUbizApiLayer,
    private val var1: String?,
    private val verifyListener: VerifyServiceListener
) : BaseHashRequest(apiLayer.payuBizparams, verifyListener), WebServiceApiListener {

    var context: Activity? = null

    /**
     * Any type other than UPI and EMI, such as a wallet, is asked with the eligible-options
     * command.
     */
    override fun getCommandName(): String = when (paymentOption.paymentType) {
        PaymentType.UPI -> "validateVPA"
        PaymentType.EMI -> "get_checkout_details"
        else -> "get_eligible_payment_options"
    }

    override fun callApi(hash: String) {
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            // For UPI, the option must be a UPIOption, or the cast throws. For EMI, the
            // constructor's var1 is sent. Otherwise var1 is read from the merchant's additional
            // params, and a missing or non-text value sends null.
            var1 = when (paymentOption.paymentType) {
                PaymentType.UPI -> (paymentOption as UPIOption).vpa
                PaymentType.EMI -> this@EligibilityRequest.var1
                else -> apiLayer.payUPaymentParams.additionalParams?.get("get_eligible_payment_options") as? String
            }
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        // Eligible only when the status is SUCCESS and the response's flag is true. A null
        // response is not eligible.
        val eligible = WebServiceRequest.isSuccess(payuResponse) && payuResponse?.isEligible == true
        verifyListener.eligibilityDetails(ApiResponse().apply {
            status = eligible
            // An empty message, not null, when the gateway gave no result text.
            errorMessage = payuResponse?.responseStatus?.result ?: ""
            // the gateway answers for the plan's bank and the phone: every plan of that bank comes
            // back flagged, as the EMI screen lists the eligible plans
            (paymentOption as? EMIOption)?.let { option ->
                paymentOptionList = ArrayList(PaymentUtils.getEmiOptionsForBank(option).ifEmpty { listOf(option) })
                // When the bank has no stored plans, the list holds just the option asked about,
                // so the listener always gets at least one flagged option.
                paymentOptionList?.forEach { (it as? EMIOption)?.isEligible = eligible }
            }
        })
    }
}
