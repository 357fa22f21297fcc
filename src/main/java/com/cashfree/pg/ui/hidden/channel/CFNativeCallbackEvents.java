/*
 * The two result kinds the callback bus routes: a payment to verify, or a failure.
 */
package com.cashfree.pg.ui.hidden.channel;

public enum CFNativeCallbackEvents {
    onVerify, onFailure
}
