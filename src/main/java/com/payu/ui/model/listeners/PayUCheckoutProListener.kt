/*
 * The callback contract between the checkout screens and the merchant app. All members but
 * setWebViewProperties are abstract and must be implemented; setWebViewProperties has an empty
 * default body, so leaving it out changes nothing.
 */
package com.payu.ui.model.listeners

import android.webkit.WebView
import com.payu.base.models.ErrorResponse

/**
 * What the merchant app hears from the checkout screens: hash requests and the payment's result.
 */
interface PayUCheckoutProListener {
    /** map holds hashString and hashName; answer listener.onHashGenerated({hashName: hash}). */
    fun generateHash(map: HashMap<String?, String?>, hashGenerationListener: PayUHashGenerationListener)
    fun onPaymentSuccess(response: Any)
    fun onPaymentFailure(response: Any)
    fun onPaymentCancel(isTxnInitiated: Boolean)
    fun onError(errorResponse: ErrorResponse)
    fun setWebViewProperties(webView: WebView?, bank: Any?) {}
}
