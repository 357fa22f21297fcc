/*
 * Asks the gateway which of the given offer keys apply to one instrument. It keeps the allowed
 * keys in CheckoutState and reports a PaymentMode for the listener. That mode carries the best
 * offer's text and the matching option details from the more-options list.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * Checks which of the merchant's offers apply to an instrument (optionType 1 card, 2 saved cards,
 * 3 other options; the instrument is the card number, the user's credentials or the type name).
 */
internal class TemplateErrorCallback(
    params: PaymentParams,
    private val offerListener: OnCheckOfferDetailsListener,
    private val offerKeys: ArrayList<String>,
    private val optionType: String,
    private val paymentInstrument: String
) : BaseHashRequest(params, offerListener), WebServiceApiListener {

    override fun getCommandName(): String = "check_offer_details"

    override fun callApi(hash: String) {
        offerListener.showProgressDialog(true)
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            // Keys are joined by commas; e.g. ["A", "B"] is sent as "A,B".
            var1 = offerKeys.joinToString(",")
            var2 = optionType
            var3 = paymentInstrument
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        offerListener.showProgressDialog(false)
        if (!WebServiceRequest.isSuccess(payuResponse)) {
            offerListener.onError(WebServiceRequest.error(payuResponse))
            return
        }
        // the gateway answers each offer asked for; status "0" is one it does not allow here
        val offers = payuResponse?.offers.orEmpty().filter { !it.status.isNullOrEmpty() && it.status != "0" }
        // Replaces the whole list, so keys allowed by an earlier check are gone.
        CheckoutState.allowedOfferKeys = offers.mapTo(ArrayList()) { it.offerKey }
        // Only a payment type name such as "NB" or "WALLET" matches. A card number or credentials
        // match none and fall back to CARD.
        val type = PaymentType.values().firstOrNull { it.name == paymentInstrument } ?: PaymentType.CARD
        offerListener.onOfferDetailsReceived(PaymentMode().apply {
            this.type = type
            // Null when no offer is allowed.
            name = PaymentUtils.findHighestOffer(ArrayList(offers))?.let { PaymentUtils.getOfferText(optionType, it) }
            // Null when moreOptionsList has no mode of that type.
            optionDetail = PaymentUtils.findPaymentMode(CheckoutState.moreOptionsList, type)?.optionDetail
        })
    }
}
