/*
 * Fetches the EMI plans for the order amount and turns them into the grouped list kept in
 * CheckoutState.emiOptionsList. It also tracks the fetch on the api layer so other code can see
 * one is running. The listener gets the progress dialog and then the list, which is empty on
 * failure.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.paymentparamhelper.PaymentParams

/**
 * Fetches the EMI plans and what each costs for this amount, and keeps them in CheckoutState.
 */
internal class EmiDetailsRequest(
    params: PaymentParams,
    var emiDetailsListener: OnEmiDetailsListener?,
    private val apiLayer: PayUbizApiLayer
) : BaseHashRequest(params, emiDetailsListener), WebServiceApiListener {

    override fun getCommandName(): String = "getEmiAmountAccordingToInterest"

    override fun callApi(hash: String) {
        // Set before sending and cleared in onWebServiceResponse on both outcomes, so it is true
        // only while a fetch is in flight.
        apiLayer.isEmiDetailsApiInProgress = true
        emiDetailsListener?.showProgressDialog(true)
        WebServiceRequest.send(paymentParams, payuConfig, MerchantWebService().apply {
            command = getCommandName()
            var1 = paymentParams.amount
            this.hash = hash
        }, this)
    }

    override fun onWebServiceResponse(payuResponse: PayuResponse?) {
        apiLayer.isEmiDetailsApiInProgress = false
        emiDetailsListener?.showProgressDialog(false)
        if (WebServiceRequest.isSuccess(payuResponse)) {
            // Builds the credit, debit and cardless groups from the plans. Only groups that have
            // banks are kept.
            CheckoutState.storeEmiPlans(payuResponse?.emi)
            apiLayer.isEligibleBinsApiResponseReceived = true
        } else {
            // a failed fetch is answered with no plans
            CheckoutState.emiOptionsList = ArrayList()
        }
        // The force is safe: both branches leave the list non-null, because storeEmiPlans always
        // assigns a list, empty when there are no plans.
        emiDetailsListener?.emiDetailsReceived(CheckoutState.emiOptionsList!!)
    }
}
