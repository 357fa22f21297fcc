/*
 * Fetches the merchant's checkout details through the get_checkout_details command and loads them
 * into the shared CheckoutState. The flow runs onHashGenerated, then callApi, then
 * GetCheckoutDetailsTask, then onCheckoutDetailsResponse. On success, CheckoutState is filled
 * before the stored-card offers and Sodexo balance fetches start. If the post data fails to build,
 * the listener gets empty quick and more options. A non-success response reaches the listener
 * through onError.
 */
package com.payu.checkoutpro.models

import android.text.TextUtils
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.models.ErrorResponse
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.india.Interfaces.CheckoutDetailsListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.india.PostParams.MerchantWebServicePostParams
import com.payu.india.Tasks.GetCheckoutDetailsTask
import com.payu.paymentparamhelper.PaymentParams
import java.util.HashMap

/**
 * Handles Checkout Details request
 * @param checkoutResponse
 * @param apiLayer
 * @param params
 * @param checkoutDetailsJson
 * @param responseListener
 */
internal class CheckoutDetailsRequest(val checkoutResponse: PayuResponse?, private val apiLayer: PayUbizApiLayer, params: PaymentParams, private val checkoutDetailsJson: String, responseListener: Any) : BaseHashRequest(params, responseListener), CheckoutDetailsListener {

    /**
     * Uses the listener held by the base class; a listener of any other type fails with
     * ClassCastException at construction.
     */
    private val fetchOptionsListener: OnFetchPaymentOptionsListener = listener as OnFetchPaymentOptionsListener

    /**
     * getCommandName
     * Get Checkout Details Command Type
     * @return command name
     */
    override fun getCommandName(): String {
        return "get_checkout_details"
    }

    /**
     * callApi
     * Get Checkout Details
     * @param cdHash
     */
    override fun callApi(cdHash: String) {
        val merchantWebService = MerchantWebService()
        merchantWebService.key = paymentParams.getKey()
        merchantWebService.command = "get_checkout_details"
        // The checkout details JSON is passed through unchanged as var1.
        merchantWebService.var1 = checkoutDetailsJson
        merchantWebService.hash = cdHash

        val merchantWebServicePostParams = MerchantWebServicePostParams(merchantWebService).merchantWebServicePostParams
        // When the post data fails to build, no request is sent and no error is raised. The
        // progress dialog is hidden, and the options lists are reported as empty.
        if (merchantWebServicePostParams!!.code == 0) {
            payuConfig.data = merchantWebServicePostParams.result
            val getCheckoutDetailsTask = GetCheckoutDetailsTask(this)
            getCheckoutDetailsTask.execute(payuConfig)
        } else {
            val errorResponse = ErrorResponse()
            errorResponse.errorMessage = merchantWebServicePostParams.result
            fetchOptionsListener.showProgressDialog(false)
            fetchOptionsListener.onQuickOptionsFetched(CheckoutState.emptyResponse, false)
            fetchOptionsListener.onMoreOptionsFetched(CheckoutState.emptyMoreOptions)
        }
    }


    override fun onCheckoutDetailsResponse(response: PayuResponse?) {
        // The status is compared ignoring case, so "success" also passes; a null response or
        // status yields false and goes to the error branch.
        if (response?.responseStatus?.status.equals("SUCCESS", true)) {

            // Down issuing banks are stored first, since the BIN lookup reads them to set
            // isBankDown.
            CheckoutState.downIssuingBanks = response?.getDownIssuingBanks()

            CheckoutState.setup(apiLayer, response)
            // Stores the checkoutResponse given to the constructor, not the response just
            // received.
            CheckoutState.storeCheckoutDetails(checkoutResponse)
            CheckoutState.isProcessing = false
            // A retryCount of -1 is stored when merchant info or its retry count is absent.
            CheckoutState.retryCount = response?.merchantInfo?.retryCount ?: -1
            apiLayer.fetchStoredCardsOffers(checkoutResponse, fetchOptionsListener)
            // A response that matched SUCCESS is non-null, so the !! does not throw here.
            apiLayer.checkBalanceForSodexoApiObject(response!!, fetchOptionsListener)

        } else {
            val errorResponse = ErrorResponse()
            // For a null response, both the message and the code stay null.
            errorResponse.errorMessage = response?.responseStatus?.result
            errorResponse.errorCode = response?.responseStatus?.code
            fetchOptionsListener.showProgressDialog(false)
            fetchOptionsListener.onError(errorResponse)
        }
    }


    override fun onHashGenerated(hashMap: HashMap<String, String?>) {
        // A missing or empty hash ends the flow without calling the listener.
        if (!TextUtils.isEmpty(hashMap[getCommandName()])) {
            callApi(hashMap[getCommandName()]!!)
        }
    }


}
