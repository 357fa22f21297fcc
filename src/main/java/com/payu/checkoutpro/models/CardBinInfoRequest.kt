/*
 * Looks up card details for the card BIN in the payment params and reports them to an
 * OnCardBinInfoListener, either as a filled CardBinInfo or as null. The base hash request hands a
 * hash map to onHashGenerated, which passes the "getBinInfo" hash to callApi. callApi builds the
 * post data and runs a BinInfoTask, whose result comes back through onBinInfoApiResponse. The
 * additional charge, tax and bank-down fields are read from CheckoutState when the response
 * arrives. siFlow changes both the request fields and the bank-down check.
 */
package com.payu.checkoutpro.models

import android.content.Context
import android.text.TextUtils
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentType
import com.payu.checkoutpro.R
import com.payu.checkoutpro.utils.CheckoutState
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.india.Interfaces.BinInfoApiListener
import com.payu.india.Model.MerchantWebService
import com.payu.india.Model.PayuResponse
import com.payu.india.PostParams.MerchantWebServicePostParams
import com.payu.india.Tasks.BinInfoTask
import com.payu.paymentparamhelper.PaymentParams
import java.util.HashMap

internal class CardBinInfoRequest(val context: Context?, params: PaymentParams, responseListener: Any, var siFlow: Boolean) : BaseHashRequest(params, responseListener), BinInfoApiListener {
    /**
     * The cast runs at construction, so a responseListener that is not an OnCardBinInfoListener
     * throws ClassCastException before any request is made.
     */
    private var cardBinInfoListener: OnCardBinInfoListener = responseListener as OnCardBinInfoListener

    /**
     * onHashGenerated also uses this name as the key for finding this request's hash in the
     * generated map.
     */
    override fun getCommandName(): String {
        return "getBinInfo"
    }

    override fun callApi(binInfoHash: String) {
        val merchantWebService = MerchantWebService()

        merchantWebService.key = paymentParams.key
        merchantWebService.command = "getBinInfo"
        merchantWebService.var1 = "1"
        // The BIN is sent as var2, read from paymentParams.cardBin.
        merchantWebService.var2 = paymentParams.cardBin
        // var5 is set only in the SI flow; otherwise it keeps the MerchantWebService default.
        if (siFlow)
            merchantWebService.var5 = "1"
        merchantWebService.hash = binInfoHash

        val postData = MerchantWebServicePostParams(merchantWebService)
                .getMerchantWebServicePostParams()

        // The BIN lookup runs only when post params build with code 0; otherwise no request is
        // sent and the listener gets null.
        if (postData!!.code == 0) {
            // The post data goes into the shared payuConfig, which the task reads when it
            // executes.
            payuConfig.data = postData.result
            // The task reports back to this object, so the result arrives in onBinInfoApiResponse.
            BinInfoTask(this).execute(payuConfig)
        } else {
            val errorResponse = ErrorResponse()
            errorResponse.errorMessage = postData.result
            // No BIN information can be had: the listener hears so, as for an unknown BIN.
            cardBinInfoListener.onCardBinInfo(null)
        }
    }

    override fun onBinInfoApiResponse(payuResponse: PayuResponse?) {
        // A null response, or one without card information, gives the listener null, the same as a
        // failed request.
        if (payuResponse != null && payuResponse.isCardInformationAvailable) {
            val cardBinInfo = CardBinInfo()
            cardBinInfo.isDomestic = payuResponse.cardInformation?.isDomestic
            cardBinInfo.cardScheme = PaymentUtils.toCardScheme(payuResponse.cardInformation.cardType)
            cardBinInfo.cardType = PaymentUtils.toCardType(payuResponse.cardInformation?.cardCategory)
            cardBinInfo.issuingBank = payuResponse.cardInformation?.issuingBank
            // Charge and tax are computed from the scheme and type already set on cardBinInfo, so
            // these lines must stay after the two mappings above.
            cardBinInfo.additionalCharge = PaymentUtils.getCardCharge(cardBinInfo, CheckoutState.payuResponse)
            cardBinInfo.gst = PaymentUtils.getTaxAmount(cardBinInfo, CheckoutState.payuResponse)
            cardBinInfo.isSiSupported = payuResponse.cardInformation?.isSiSupported
            // In the SI flow the bank-down check runs only for SI-capable cards; otherwise
            // isBankDown keeps its default. A bank is down when the checkout details list it.
            if (siFlow) {
                if (cardBinInfo.isSiSupported) cardBinInfo.isBankDown = CheckoutState.downIssuingBanks?.contains(cardBinInfo.issuingBank) == true
            } else {
                cardBinInfo.isBankDown = CheckoutState.downIssuingBanks?.contains(cardBinInfo.issuingBank) == true
            }
            cardBinInfo.cardCategory = payuResponse.cardInformation.cardType
            // These params describe the card as a CARD payment, using the names of the mapped type
            // and scheme, so PaymentUtils can check whether that mode is allowed.
            val additionalParams = HashMap<String, Any>()
            additionalParams["payment_type"] = PaymentType.CARD.name
            additionalParams["card_type"] = cardBinInfo.cardType.name
            additionalParams["card_scheme"] = cardBinInfo.cardScheme.name
            val validateCardScheme = cardBinInfo.cardType != null
            if (validateCardScheme) {
                // A rejected combination does not block delivery: the info still reaches the
                // listener, with a message attached.
                if (!PaymentUtils.isAdditionalParamsValid(additionalParams)) {
                    // With a null context, the message stays null even though the mode was
                    // rejected.
                    cardBinInfo.message = context?.getString(R.string.payu_payment_mode_is_not_allowed)
                }
            }
            // In every branch, the listener hears exactly once per response.
            cardBinInfoListener.onCardBinInfo(cardBinInfo)
        } else {
            cardBinInfoListener.onCardBinInfo(null)
        }
    }

    override fun onHashGenerated(hashMap: HashMap<String, String?>) {
        // A missing or empty hash stops the flow here: no request is sent and the listener gets no
        // callback.
        if (!TextUtils.isEmpty(hashMap[getCommandName()])) {
            callApi(hashMap[getCommandName()]!!)
        }
    }

}
