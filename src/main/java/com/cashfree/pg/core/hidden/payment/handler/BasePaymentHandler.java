/*
 * Base for payment handlers: a subclass sends its request in initiatePayment and then receives
 * onStart, onResponse and onError from the network layer. The platform given at construction goes
 * out with the request.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import org.json.JSONObject;

/**
 * Sends one payment request and turns the server's answer into the payment's next step.
 */
public abstract class BasePaymentHandler {

    protected final String platform;
    /**
     * Stays null until a subclass stores the listener passed to initiatePayment.
     */
    protected InitiatePaymentListener initiatePaymentListener;

    protected BasePaymentHandler(String platform) {
        this.platform = platform;
    }

    public abstract void initiatePayment(InitiatePaymentListener initiatePaymentListener);

    public abstract void onStart();

    public abstract void onResponse(JSONObject response);

    public abstract void onError(JSONObject error);

    /**
     * The payment goes on to the payer's authentication. A handler given no listener finishes the
     * payment itself.
     */
    protected void sendOnSuccess() {
        if (initiatePaymentListener != null) initiatePaymentListener.onSuccess();
    }

    public interface InitiatePaymentListener {
        void onSuccess();
    }
}
