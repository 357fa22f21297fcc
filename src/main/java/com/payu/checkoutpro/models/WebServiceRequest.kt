/*
 * Shared helpers for the web-service requests. send fills in the merchant key and builds the body.
 * isSuccess and error read the response status the same way for every request.
 */
package com.payu.checkoutpro.models

import com.payu.base.models.ErrorResponse
import com.payu.india.Interfaces.WebServiceApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuConfig
import com.payu.india.Model.PayuResponse
import com.payu.india.PostParams.MerchantWebServicePostParams
import com.payu.india.Tasks.WebServiceTask
import com.payu.paymentparamhelper.PaymentParams

/**
 * What the web-service requests share: posting a command and reading its status.
 */
internal object WebServiceRequest {

    /** Posts the command with the merchant's key; a body that cannot be built is answered as an error. */
    fun send(params: PaymentParams, config: PayuConfig, service: MerchantWebService, listener: WebServiceApiListener) {
        service.key = params.key
        val postData = MerchantWebServicePostParams(service).merchantWebServicePostParams
        // Code 0 means the body was built. The task then posts config and calls back later.
        if (postData.code == 0) {
            config.data = postData.result
            WebServiceTask(listener).execute(config)
        } else {
            // Otherwise the listener is called at once, before send returns, with the build
            // failure as its status.
            listener.onWebServiceResponse(PayuResponse().apply { responseStatus = postData })
        }
    }

    /**
     * Case-insensitive, so "success" also passes. A null response or status gives false.
     */
    fun isSuccess(response: PayuResponse?) = response?.responseStatus?.status.equals("SUCCESS", true)

    fun error(response: PayuResponse?) = ErrorResponse().apply {
        errorMessage = response?.responseStatus?.result
        errorCode = response?.responseStatus?.code
    }
}
