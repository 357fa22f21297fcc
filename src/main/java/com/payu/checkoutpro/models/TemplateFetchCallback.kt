/*
 * Fetches the balance of the user's meal card once the hash arrives. It builds a card option
 * carrying that balance and the bank's extra charge, puts it first among the quick options, and
 * reports the new list. The old list is replaced, not changed in place.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * Fetches the balance of the user's Sodexo card (var1 {"sodexoSourceId": ...}) and offers the
 * card as a quick option with it.
 */
internal class TemplateFetchCallback(
    params: PaymentParams,
    private val optionsListener: OnFetchPaymentOptionsListener,
    private val sodexoSourceJson: String,
    private val apiLayer: PayUbizApiLayer
) : BaseHashRequest(params, optionsListener), WebServiceApiListener {

    override fun getCommandName(): String = "check_balance"

    override fun callApi(hash: String) {
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            var1 = sodexoSourceJson
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        // Hidden on both outcomes, though callApi does not show it.
        optionsListener.showProgressDialog(false)
        if (!WebServiceRequest.isSuccess(payuResponse)) {
            optionsListener.onError(WebServiceRequest.error(payuResponse))
            return
        }
        val card = SodexoCardOption().apply {
            paymentType = PaymentType.SODEXO
            bankName = "Sodexo"
            fetchedStatus = 1
            balance = payuResponse?.sodexoCardBalance
            // The extra charge is read from the meal card list kept in CheckoutState.payuResponse.
            // With no stored response, null is passed.
            additionalCharge = PaymentUtils.getBankAdditionalCharge("SODEXO", CheckoutState.payuResponse?.mealCard)
        }
        // Any earlier SODEXO-type mode is removed, so a repeated fetch leaves one. A null list
        // starts empty.
        val quick = CheckoutState.quickOptionsList?.filterTo(ArrayList()) { it.type != PaymentType.SODEXO } ?: ArrayList()
        // Index 0 puts the card first in the quick options.
        quick.add(0, PaymentMode().apply {
            type = PaymentType.SODEXO
            name = "Sodexo"
            optionDetail = arrayListOf(card)
        })
        CheckoutState.quickOptionsList = quick
        optionsListener.onQuickOptionsFetched(quick, false)
    }
}
