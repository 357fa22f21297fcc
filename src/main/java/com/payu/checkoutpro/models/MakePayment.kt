/*
 * Pays with the chosen option. The caller sets context, paymentOption and, when needed,
 * paymentType and the toolbar. When the hash arrives, postData builds the form-encoded payment
 * body into payuConfig.data, and CustomBrowserLauncher opens the payment page with it and the
 * transaction listener. Standing-instruction payments use a different hash type and add SI fields
 * to the body.
 */
package com.payu.checkoutpro.models

import android.app.Activity
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuToolbar
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.utils.CustomBrowserLauncher
import com.payu.checkoutpro.utils.PaymentUtils
import com.payu.paymentparamhelper.PaymentParams
import java.net.URLEncoder
import java.util.HashMap

/**
 * Pays with the chosen option: once the merchant's payment hash is there, builds the payment form
 * and opens it in the payment page.
 */
internal class MakePayment(
    params: PaymentParams,
    private val transactionListener: BaseTransactionListener?,
    private val apiLayer: PayUbizApiLayer
) : BaseHashRequest(params, transactionListener) {

    /**
     * Must be set before the hash arrives: callApi forces it with !!.
     */
    var context: Activity? = null
    /**
     * Read only when paymentOption is none of the typed options, to pick "pg".
     */
    var paymentType: PaymentType? = null
    var paymentOption: PaymentOption? = null
    /**
     * The body's fields come from these params, not from apiLayer's, so whoever changes one keeps
     * the other in mind.
     */
    var payuPaymentParams: PaymentParams = params
    var payuToolbar: PayuToolbar? = null

    override fun getCommandName(): String = "payment_source"

    /**
     * With SI params present, the hash is looked up as "si_payment_source". The SI fields that
     * postData adds must match that hash.
     */
    override fun getHashType(): String =
        if (apiLayer.payUPaymentParams.payUSIParams != null) "si_payment_source" else getCommandName()

    override fun callApi(hash: String) {
        payuConfig.data = postData(hash)
        CustomBrowserLauncher().launch(
            context!!, paymentOption, transactionListener, payuConfig, payuToolbar, apiLayer.payUCheckoutProConfig
        )
    }

    override fun onHashGenerated(hashMap: HashMap<String, String?>) {
        // Reads hashType, so an SI payment takes the SI hash. A missing or empty hash means no
        // payment starts.
        hashMap[hashType]?.takeIf { it.isNotEmpty() }?.let { callApi(it) }
    }

    private fun postData(hash: String): String {
        val p = payuPaymentParams
        // A linked map keeps the order above in the body. A key added again later, such as "phone"
        // for wallets, keeps its place but takes the new value.
        val fields = linkedMapOf(
            "key" to p.key, "txnid" to p.txnId, "amount" to p.amount, "productinfo" to p.productInfo,
            "firstname" to p.firstName, "email" to p.email, "phone" to p.phone, "surl" to p.surl, "furl" to p.furl,
            "udf1" to p.udf1, "udf2" to p.udf2, "udf3" to p.udf3, "udf4" to p.udf4, "udf5" to p.udf5,
            "notifyurl" to p.notifyURL, "user_credentials" to p.userCredentials, "sdk_platform" to p.sdkPlatformData,
            "hash" to hash
        )
        // Set on options by CheckoutState for banks, wallets, UPI and EMI plans. Any other shape
        // of otherParams gives null, and a null bankcode is then left out.
        val bankCode = (paymentOption?.otherParams as? Map<*, *>)?.get("bankCode") as? String
        // Branch order matters: a SavedCardOption is a CardOption (lookup takes one), so its
        // branch has to come before the CardOption branch, or a saved card would be sent as a new
        // card.
        when (val option = paymentOption) {
            is SavedCardOption -> {
                // A saved card goes by its token and CVV, with no number or expiry.
                fields += mapOf("pg" to "CC", "bankcode" to "CC", "store_card_token" to option.cardToken, "ccvv" to option.cvv)
                fields += lookup(option)
            }
            is EMIOption -> {
                fields += mapOf("pg" to "EMI", "bankcode" to bankCode, "ccnum" to option.cardNumber, "ccname" to option.nameOnCard,
                    "ccvv" to option.cvv, "ccexpmon" to option.expiryMonth, "ccexpyr" to option.expiryYear)
            }
            is CardOption -> {
                val sodexo = option.paymentType == PaymentType.SODEXO
                // E.g. a SODEXO-type card sends pg "MC" with bankcode "SODEXO", and any other card
                // sends "CC"/"CC". store_card is "1" only when saving was asked for; otherwise it
                // is null and left out.
                fields += mapOf("pg" to if (sodexo) "MC" else "CC", "bankcode" to if (sodexo) "SODEXO" else "CC",
                    "ccnum" to option.cardNumber, "ccname" to option.nameOnCard, "ccvv" to option.cvv,
                    "ccexpmon" to option.expiryMonth, "ccexpyr" to option.expiryYear,
                    "store_card" to if (option.shouldSaveCard == true) "1" else null, "card_alias" to option.cardAlias)
                fields += lookup(option)
            }
            is UPIOption -> {
                // An intent payment sends no vpa. The VPA is sent only for a typed UPI id.
                if (option.paymentType == PaymentType.UPI_INTENT) fields += mapOf("pg" to "UPI", "bankcode" to "INTENT")
                else fields += mapOf("pg" to "UPI", "bankcode" to "UPI", "vpa" to option.vpa)
            }
            is WalletOption -> fields += mapOf("pg" to "CASH", "bankcode" to bankCode, "phone" to (option.phoneNumber ?: p.phone))
            else -> fields += mapOf(
                "pg" to when (paymentType) {
                    // The remaining types map straight to gateway codes. An unlisted type sends
                    // its enum name, and a null type leaves pg out.
                    PaymentType.NB -> "NB"
                    PaymentType.WALLET -> "CASH"
                    PaymentType.NEFTRTGS -> "NEFTRTGS"
                    else -> paymentType?.name
                }, "bankcode" to bankCode
            )
        }
        p.siParams?.let { si ->
            fields["si"] = "1"
            // No free trial gives null, so the field is dropped rather than sent as "0".
            fields["free_trial"] = if (si.free_trial) "1" else null
            // the SI details exactly as the si_payment_source hash covers them
            fields["si_details"] = PaymentUtils.getSiDetails(apiLayer.payUPaymentParams).toString()
        }
        // Null values are dropped, then each value is URL-encoded as UTF-8 while keys are sent as
        // they are. E.g. firstname "A B" and amount "10.00" give
        // "...&amount=10.00&...&firstname=A+B...".
        return fields.filterValues { it != null }.entries.joinToString("&") { (k, v) ->
            k + "=" + URLEncoder.encode(v, "UTF-8")
        }
    }

    /** A card paying in its own currency carries the lookup it was converted with. */
    private fun lookup(option: CardOption): Map<String, String?> =
        if (option.lookupId.isNullOrEmpty()) emptyMap()
        else mapOf("lookupId" to option.lookupId, "convertedAmount" to option.convertedAmount, "convertedCurrency" to option.convertedCurrency)
}
