/*
 * Logs checkout events as JSON lines. Each helper starts from getAnalyticsJson, which stamps the
 * current time in milliseconds, then adds its own fields and hands the object to logEvent.
 * logEvent adds the package name and writes the line at info level under one tag. ErrorToaster is
 * separate and only shows a short toast.
 */
package com.payu.ui.model.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.payu.base.models.PaymentType
import org.json.JSONObject

/**
 * The checkout's events, written to the log under one tag, with the session they belong to.
 */
class AnalyticsLogger {

    /** Shows an error to the user. */
    object ErrorToaster {
        fun showError(context: Context, message: String?) {
            // A null or empty message shows nothing rather than a blank toast.
            if (!message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG = "CheckoutAnalytics"

        fun getAnalyticsJson(): JSONObject = JSONObject().put("time", System.currentTimeMillis())

        fun logEvent(context: Context, json: JSONObject) {
            // Changes the caller's object, so a JSON passed in carries package afterwards.
            json.put("package", context.packageName)
            Log.i(TAG, json.toString())
        }

        fun logPaymentOptionClick(context: Context, option: String?, section: String, isOfferAvailable: Boolean) {
            // JSONObject.put drops a null option, leaving the key out.
            logEvent(context, getAnalyticsJson().put("event_value", "Payment Option Clicked").put("option", option)
                .put("section", section).put("offer_available", isOfferAvailable))
        }

        fun logErrorMessage(context: Context, message: String?) {
            logEvent(context, getAnalyticsJson().put("event_value", "Error").put("message", message))
        }

        fun logTransactionResult(context: Context, event: String, response: Any?) {
            // A null response stays null and so leaves the response key out.
            logEvent(context, getAnalyticsJson().put("event_value", event).put("response", response?.toString()))
        }

        fun logPaymentEvent(context: Context, event: String, type: PaymentType, success: Boolean) {
            logEvent(context, getAnalyticsJson().put("event_value", event).put("payment_type", type.name).put("success", success))
        }
    }
}
