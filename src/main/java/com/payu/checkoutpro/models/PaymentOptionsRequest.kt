/*
 * First step of loading the options. It posts the payment-details command for the user, keeps a
 * successful response in CheckoutState, and hands it to the api layer to fetch the checkout
 * details. Failures end here with the gateway's error.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * Fetches the merchant's payment options (and the user's saved cards), then the checkout details.
 */
internal class PaymentOptionsRequest(
    params: PaymentParams,
    private val optionsListener: OnFetchPaymentOptionsListener,
    private val apiLayer: PayUbizApiLayer
) : BaseHashRequest(params, optionsListener), WebServiceApiListener {

    override fun getCommandName(): String = "payment_related_details_for_mobile_sdk"

    override fun callApi(hash: String) {
        optionsListener.showProgressDialog(true)
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            // Null or empty credentials are sent as "default", so the request still goes out
            // without a user.
            var1 = paymentParams.userCredentials.takeUnless { it.isNullOrEmpty() } ?: "default"
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        if (WebServiceRequest.isSuccess(payuResponse)) {
            // Stored before the hand-off, so the response is already in CheckoutState when the
            // next step starts.
            CheckoutState.payuResponse = payuResponse
            apiLayer.fetchCheckoutDetails(payuResponse, optionsListener)
        } else {
            // The dialog is hidden only on failure. On success it stays up while
            // fetchCheckoutDetails continues.
            optionsListener.showProgressDialog(false)
            optionsListener.onError(WebServiceRequest.error(payuResponse))
        }
    }
}
