/*
 * Holds the merchant's checkout callback for the current payment and routes each result event to
 * it: onVerify goes to onPaymentVerify, and any other event goes to onPaymentFailure with its
 * error.
 */
package com.cashfree.pg.ui.hidden.channel;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * Hands the checkout's result to the merchant's callback.
 */
public final class CFNativeCallbackEventBus {

    /**
     * Replaced by every initialize call; it is null until the first one, so getInstance returns
     * null before any payment starts.
     */
    private static CFNativeCallbackEventBus INSTANCE;

    private final CFCheckoutResponseCallback checkoutCallback;

    private CFNativeCallbackEventBus(CFCheckoutResponseCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    /**
     * Each call makes a new bus, so events published after it go to the latest callback.
     */
    public static void initialize(CFCheckoutResponseCallback checkoutCallback) {
        INSTANCE = new CFNativeCallbackEventBus(checkoutCallback);
    }

    public static CFNativeCallbackEventBus getInstance() {
        return INSTANCE;
    }

    public void publishEvent(CFPaymentCallbackEvent event) {
        // Only onVerify is tested, so onFailure takes the else branch. There the error response is
        // whatever the event was made with, possibly null.
        if (event.event == CFNativeCallbackEvents.onVerify) {
            checkoutCallback.onPaymentVerify(event.orderId);
        } else {
            checkoutCallback.onPaymentFailure(event.cfErrorResponse, event.orderId);
        }
    }

    /**
     * Its fields are private, yet the outer class reads them, which Java allows for nested
     * classes.
     */
    public static class CFPaymentCallbackEvent {
        private final CFNativeCallbackEvents event;
        private final String orderId;
        private final CFErrorResponse cfErrorResponse;

        public CFPaymentCallbackEvent(CFNativeCallbackEvents event, String orderId, CFErrorResponse cfErrorResponse) {
            this.event = event;
            this.orderId = orderId;
            this.cfErrorResponse = cfErrorResponse;
        }
    }
}
