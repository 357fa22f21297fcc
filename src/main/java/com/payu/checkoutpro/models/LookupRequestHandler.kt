/*
 * Calls the lookup API for an MCP product with the order amount plus the card's additional charge.
 * Lookup details are stored in CheckoutState, and any payment that was waiting on the lookup
 * resumes. The flow runs onHashGenerated, then callApi, which marks the lookup in progress on the
 * api layer, then LookupTask, then onLookupApiResponse, which clears that mark. On an exception or
 * a failed response, the MCP flags on the api layer are reset. A signature mismatch or code 18
 * goes to the transaction listener; other errors go to the lookup listener.
 */
package com.payu.checkoutpro.models

import android.text.TextUtils
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.CardOption
import com.payu.base.models.ErrorResponse
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.india.Interfaces.LookupApiListener
import com.payu.india.Model.LookupRequest
import com.payu.india.Model.PayuResponse
import com.payu.india.Tasks.LookupTask
import com.payu.paymentparamhelper.PaymentParams
import com.payu.ui.SdkUiInitializer
import java.util.HashMap

internal class LookupRequestHandler(
        params: PaymentParams,
        private val transactionListener: BaseTransactionListener?,
        private val apiLayer: PayUbizApiLayer,
        private val orderId: String,
        private val cardOption: CardOption,
        private val merchantAccessKey: String,
        private val currency: String,
        responseListener: Any) : BaseHashRequest(params, responseListener), LookupApiListener {

    /**
     * The cast fails at construction if responseListener is not an OnLookupApiListener.
     */
    private var lookupListener: OnLookupApiListener = responseListener as OnLookupApiListener

    override fun getCommandName(): String {
        return "lookup_api_hash"
    }

    override fun callApi(lookupHash: String) {
        // The api layer sees this flag while the lookup is pending; the response handler clears it
        // first thing.
        apiLayer.isLookupApiInProgress = true
        // The amount comes from SdkUiInitializer's api layer, not the one passed in. A missing or
        // non-numeric amount gives null, and null is kept through the addition below. For example,
        // "100.00" with a charge of 2.5 gives 102.5, and a missing charge adds 0.0.
        var paymentAmount: Double? = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
        // Total amount includes the card's additional charge
        paymentAmount = paymentAmount?.let { amount -> (amount + (cardOption.cardBinInfo?.additionalCharge ?: 0.0)) }
        lateinit var lookupRequest: LookupRequest
        // Exceptions from building the request, preparing the JSON or starting the task are all
        // handled by the catch below.
        try {
            lookupRequest = LookupRequest.LookupApiRequestBuilder()
                    .setAmount(paymentAmount.toString())
                    .setCurrency(currency)
                    .setMerchantAccessKey(merchantAccessKey)
                    .setMerchantOrderId(orderId)
                    .setProductType(LookupRequest.ProductType.MCP)
                    .setSignature(lookupHash)
                    .build()
            val lookupJson = lookupRequest.prepareJSON()
            payuConfig.data = lookupJson
            LookupTask(this).execute(payuConfig)
        } catch (e: Exception) {
            // On an exception, the MCP flags are reset, the progress dialog is hidden, and the
            // lookup listener gets the exception message.
            apiLayer.resetMcpFlags()
            val errorResponse = ErrorResponse()
            errorResponse.errorMessage = e.message
            transactionListener?.showProgressDialog(false)
            lookupListener.onError(errorResponse)
        }
    }

    override fun onHashGenerated(hashMap: HashMap<String, String?>) {
        if (!TextUtils.isEmpty(hashMap[getCommandName()])) {
            callApi(hashMap[getCommandName()]!!)
        }
    }

    override fun onLookupApiResponse(payuResponse: PayuResponse?) {
        apiLayer.isLookupApiInProgress = false
        // The status is matched ignoring case; a null response or status takes the failure branch.
        if (payuResponse?.responseStatus?.status.equals("SUCCESS", true)) {
            // Stored lookup details stay in CheckoutState for later steps of the payment to read.
            CheckoutState.lookupDetails = payuResponse?.lookupDetails
            transactionListener?.showProgressDialog(false)
            // The lookup listener is told before any pending payment is resumed.
            lookupListener.onLookupApiCalled()
            // A payment requested while the lookup was pending resumes here with the stored model
            // and toolbar, which may be null as makePayment allows.
            if (apiLayer.isMakePaymentCalled && apiLayer.mcpPaymentModel != null)
                apiLayer.makePayment(apiLayer.mcpPaymentModel!!, apiLayer.mcpToolbar)
        } else {
            // The MCP flags are reset on every failure, before the error is routed.
            apiLayer.resetMcpFlags()
            // A failure with no result text, a null response among them, reports an error with
            // no message.
            payuResponse?.responseStatus?.result?.let {
                val errorResponse = ErrorResponse()
                errorResponse.errorMessage = payuResponse.responseStatus?.result
                errorResponse.errorCode = payuResponse.responseStatus?.code
                // A signature mismatch, matched ignoring case, or code 18 is reported to the
                // transaction listener instead of the lookup listener.
                if (it.equals("Signature Mismatched", true) || payuResponse.responseStatus?.code == 18) {
                    transactionListener?.showProgressDialog(false)
                    transactionListener?.onError(errorResponse)
                } else {
                    transactionListener?.showProgressDialog(false)
                    lookupListener.onError(errorResponse)
                }
            } ?: run {
                // With no result text, the lookup listener still gets an empty ErrorResponse, so
                // the failure is never silent.
                transactionListener?.showProgressDialog(false)
                lookupListener.onError(ErrorResponse())
            }
        }
    }
}
