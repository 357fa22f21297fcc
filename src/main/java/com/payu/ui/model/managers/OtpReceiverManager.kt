/*
 * A single mutable slot shared process-wide; null means no receiver is held.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver

/** The SMS OTP receiver registered for the payment, to unregister when the checkout closes. */
object OtpReceiverManager {
    var receiver: BroadcastReceiver? = null
}
