/*
 * CFCallbackEventBus calls these through ThreadUtil.runOnUIThread. onPaymentFailure takes the
 * error first and then the order id, the reverse of publishFailure's parameters.
 */
package com.cashfree.pg.core.api.callback;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * The merchant's answer to a payment: verify the order's status, or the payment failed. Called on
 * the main thread.
 */
public interface CFCheckoutResponseCallback {
    void onPaymentVerify(String orderID);

    void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID);
}
