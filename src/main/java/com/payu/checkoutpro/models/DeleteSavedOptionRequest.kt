/*
 * Deletes a saved card in two steps. Once the hash arrives, callApi posts the delete command
 * through WebServiceRequest. The response then hides the progress dialog and reports either
 * success or the gateway's error to the listener.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * Deletes the saved card whose token is on the params from the user's saved cards.
 */
internal class DeleteSavedOptionRequest(
    params: PaymentParams,
    private val deleteListener: OnDeleteSavedOptionListener
) : BaseHashRequest(params, deleteListener), WebServiceApiListener {

    override fun getCommandName(): String = "delete_payment_instrument"

    override fun callApi(hash: String) {
        deleteListener.showProgressDialog(true)
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            // Null or empty credentials are sent as "default"; e.g. "" becomes "default".
            var1 = paymentParams.userCredentials.takeUnless { it.isNullOrEmpty() } ?: "default"
            var2 = paymentParams.cardToken
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        // The dialog is hidden on every outcome, including the immediate error reply that
        // WebServiceRequest.send gives when the body cannot be built.
        deleteListener.showProgressDialog(false)
        if (WebServiceRequest.isSuccess(payuResponse)) deleteListener.onDeletedSuccessfully()
        else deleteListener.onError(WebServiceRequest.error(payuResponse))
    }
}
