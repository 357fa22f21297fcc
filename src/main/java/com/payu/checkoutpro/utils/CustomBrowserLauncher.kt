/*
 * Builds a custom-browser configuration from the checkout settings and the merchant's post data,
 * then opens the custom browser with a callback that turns browser events into calls on the
 * transaction listener. launch reads key, txnid and pg from the '&'-separated config.data and
 * chooses what to load: the issuer URL with its post data, the ACS template HTML, or the gateway
 * URL with config.data. It can also inflate a toolbar and append a retry flag. The Bank that the
 * browser hands back through setCBProperties is kept so the toolbar's back arrow can act on it.
 * handleFailure reads and updates the shared CheckoutState retry counters.
 */
package com.payu.checkoutpro.utils

import android.app.Activity
import android.app.AlertDialog
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuToolbar
import com.payu.base.models.UPIOption
import com.payu.checkoutpro.R
import com.payu.checkoutpro.models.PayUCheckoutProConfig
import com.payu.custombrowser.Bank
import com.payu.custombrowser.CustomBrowser
import com.payu.custombrowser.PayUCustomBrowserCallback
import com.payu.custombrowser.bean.CustomBrowserConfig
import com.payu.india.Model.PayuConfig
import com.payu.otpassist.models.PayUAcsRequest

class CustomBrowserLauncher {

    /**
     * Read only inside launch, so it must be set before launch is called to change what the
     * browser loads.
     */
    var acsRequest: PayUAcsRequest? = null

    /**
     * Null until setCBProperties stores the browser's Bank; while null, the toolbar's dialog and
     * finish calls are skipped.
     */
    var bank: Bank? = null
    fun launch(
        activity: Activity,
        option: PaymentOption?,
        listener: BaseTransactionListener?,
        config: PayuConfig,
        toolbar: PayuToolbar?,
        checkoutProConfig: PayUCheckoutProConfig
    ) {
        // Only environment 0 selects the production URL; any other value selects the test URL.
        val isProductionEnv = config.environment == 0
        val paymentUrl = if (isProductionEnv) {
            "https://secure.gateway.example/_payment"
        } else {
            "https://test.gateway.example/_payment"
        }

        // For example, "key=abc&txnid=T1&pg=NB" gives key abc, txnId T1 and isNb true. Pieces
        // without '=' are skipped, a value holding '=' keeps only the text before its second '=',
        // and a repeated name keeps its last value. Null data leaves key and txnId empty.
        val params = config.data?.split("&")
        var key = ""
        var txnId = ""
        var isNb = false
        params?.forEach { param ->
            param.split("=").let {
                if (it.size >= 2) {
                    when (it[0]) {
                        "pg" -> if (it[1] == "NB") isNb = true
                        "key" -> key = it[1]
                        "txnid" -> txnId = it[1]
                    }
                }
            }
        }

        val customConfig = CustomBrowserConfig(key, txnId).apply {
            this.merchantCheckoutActivityPath = "com.payu.ui.view.activities.CheckoutActivity"
            // A wide viewport is used only when pg is NB.
            this.viewPortWideEnable = isNb
            this.autoApprove = checkoutProConfig.autoApprove
            this.isAutoSelectOTP = checkoutProConfig.autoSelectOtp
            // This is inverted: showing the exit confirmation means the browser's own back dialog
            // is not disabled.
            this.disableBackButtonDialog =
                !checkoutProConfig.showExitConfirmationOnPaymentScreen
            this.merchantSMSPermission = checkoutProConfig.merchantSmsPermission
            this.enableSurePay = checkoutProConfig.surePayCount
            this.merchantResponseTimeout = checkoutProConfig.merchantResponseTimeout
        }

        // Logic for ACS / Bank Flow
        if (!acsRequest?.issuerUrl.isNullOrEmpty() && acsRequest?.issuerPostData.isNullOrEmpty().not()) {
            customConfig.postURL = acsRequest?.issuerUrl
            customConfig.payuPostData = acsRequest?.issuerPostData
        } else if (acsRequest?.acsTemplate.isNullOrEmpty().not()) {
            customConfig.htmlData = acsRequest?.acsTemplate
        } else {
            customConfig.postURL = paymentUrl
            customConfig.payuPostData = config.data
        }

        // The toolbar is built only when one is given; otherwise the browser keeps its default top
        // bar.
        toolbar?.let { payuToolbar ->
            val toolBarView = activity.layoutInflater.inflate(R.layout.payu_layout_toolbar, null)
            customConfig.toolBarView = toolBarView
            toolBarView.findViewById<TextView>(R.id.tvPayText).apply {
                text = payuToolbar.title
                setTextColor(payuToolbar.textColor)
                alpha = 0.8f
            }
            toolBarView.setBackgroundColor(payuToolbar.bgColor)
            toolBarView.findViewById<ImageView>(R.id.ivLeftArrow).apply {
                setColorFilter(payuToolbar.textColor)
                setOnClickListener {
                    // With confirmation on, the back arrow shows the Bank's dialog and does not
                    // cancel directly; with it off, the arrow closes the browser activity and
                    // reports cancellation at once.
                    if (checkoutProConfig.showExitConfirmationOnPaymentScreen) {
                        bank?.showBackButtonDialog()
                    } else {
                        bank?.activity?.finish()
                        cancelPayment(listener)
                    }
                }
            }
        }

        val callback = object : PayUCustomBrowserCallback {
            override fun onBackButton(builder: AlertDialog.Builder?) {
                // Only a null builder cancels here; a non-null builder leads to no listener call
                // in this method.
                if (builder == null) {
                    cancelPayment(listener)
                }
            }

            override fun onBackApprove() {
                cancelPayment(listener)
            }

            // Termination produces no listener call.
            override fun onPaymentTerminate() {}

            override fun onCBErrorReceived(code: Int, message: String?) {
                listener?.onError(ErrorResponse().apply {
                    errorCode = code
                    errorMessage = message
                })
            }

            override fun onPaymentFailure(payuResponse: String?, merchantResponse: String?) {
                handleFailure(payuResponse, merchantResponse, listener)
            }

            override fun onPaymentSuccess(payuResponse: String?, merchantResponse: String?) {
                handleSuccess(payuResponse, merchantResponse, listener)
            }

            // Stores the Bank that the toolbar's back arrow uses later.
            override fun setCBProperties(webView: WebView?, bank: Bank?) {
                listener?.setWebViewProperties(webView, bank)
                this@CustomBrowserLauncher.bank = bank
            }
        }

        // Specific handling for UPI intent payments
        if (option is UPIOption && (option.paymentType == PaymentType.UPI_INTENT)) {
            // Targets one UPI app by its package name.
            customConfig.packageNameForSpecificApp = option.packageName
            customConfig.disableIntentSeamlessFailure = 0
        }

        // Any retry count other than -1 marks a request to the gateway as a retry; a bank's own
        // post data and an ACS template stay as they are. This runs after postURL and post data
        // are chosen.
        if (CheckoutState.retryCount != -1 && customConfig.postURL == paymentUrl) {
            customConfig.payuPostData = "${customConfig.payuPostData}&sdk_retry=1"
        }

        // This runs last, so every setting above, including the retry flag, is in place before the
        // browser starts.
        CustomBrowser().addCustomBrowser(activity, customConfig, callback)
    }

    private fun cancelPayment(listener: BaseTransactionListener?) {
        // The progress dialog is hidden before the cancel is reported.
        listener?.showProgressDialog(false)
        listener?.onPaymentCancel()
    }


    private fun handleFailure(payuResponse: String?, merchantResponse: String?, listener: BaseTransactionListener?) {
        val map = HashMap<String?, String?>().apply {
            put("payuResponse", payuResponse)
            put("merchantResponse", merchantResponse)
        }
        listener?.showProgressDialog(false)
        // For example, with retryCount 2 the first failure shows the retry options and leaves 1,
        // the second leaves 0, and the third reaches onPaymentFailure with the map.
        if (CheckoutState.retryCount > 0) {
            // The retry lists are built from otherOptions and paymentModes only once while the
            // flag stays true; later retries reuse them.
            if (!CheckoutState.retryOptionsPrepared) {
                CheckoutState.retryOptionsPrepared = true
                CheckoutState.retryOtherOptions =
                    CheckoutState.buildRetryOtherOptions(CheckoutState.otherOptions, CheckoutState.paymentModes)
                CheckoutState.retryPaymentModes = CheckoutState.buildRetryPaymentModes(CheckoutState.paymentModes)
            }
            listener?.loadRetryPaymentOption(CheckoutState.retryPaymentModes, CheckoutState.retryOtherOptions)
            // The count drops only after the retry options are sent to the listener.
            CheckoutState.retryCount -= 1
        } else {
            listener?.onPaymentFailure(map)
        }
    }

    private fun handleSuccess(payuResponse: String?, merchantResponse: String?, listener: BaseTransactionListener?) {
        val map = HashMap<String?, String?>().apply {
            put("payuResponse", payuResponse)
            put("merchantResponse", merchantResponse)
        }
        listener?.showProgressDialog(false)
        // The success map uses the same two keys as the failure map.
        listener?.onPaymentSuccess(map)
    }
}
