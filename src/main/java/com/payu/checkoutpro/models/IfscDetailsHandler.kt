/*
 * Callback for an IFSC lookup. It hides the listener's progress dialog on every outcome, then
 * passes on either the branch details or the gateway's error message.
 */
package com.payu.checkoutpro.models

import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.models.ErrorResponse
import com.payu.india.Interfaces.IFSCDetailsApiListener
import com.payu.india.Model.PayuResponse

/**
 * Hands the branch found for an IFSC code, or why none was, to the listener.
 */
internal class IfscDetailsHandler(
    val ifscCode: String,
    private val ifscListener: OnIFSCDetailsListener
) : IFSCDetailsApiListener {

    override fun onIFSCDetailsResponse(payuResponse: PayuResponse?) {
        val details = payuResponse?.ifscCodeDetails
        // A SUCCESS status without details counts as a failure too.
        if (WebServiceRequest.isSuccess(payuResponse) && details != null) {
            ifscListener.showProgressDialog(false)
            ifscListener.onIFSCDetailsReceived(details)
        } else {
            sendErrorResponse(payuResponse?.responseStatus?.result)
        }
    }

    /**
     * The message is null when the response or its status was missing.
     */
    fun sendErrorResponse(message: String?) {
        ifscListener.showProgressDialog(false)
        ifscListener.onError(ErrorResponse().apply { errorMessage = message })
    }
}
