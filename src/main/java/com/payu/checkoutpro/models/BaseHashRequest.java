/*
 * Base of the gateway requests that need a merchant hash first. A subclass names its command and
 * builds its call. The hash source answers through HashGenerationListener, and both
 * onHashGenerated forms end in the subclass's callApi. Each request owns its PayuConfig, and its
 * environment is fixed once at construction.
 */
package com.payu.checkoutpro.models;

import com.payu.base.listeners.HashGenerationListener;
import com.payu.checkoutpro.utils.CheckoutState;
import com.payu.india.Model.PayuConfig;
import com.payu.paymentparamhelper.PaymentParams;
import java.util.HashMap;

/**
 * A gateway request that needs the merchant's hash first: the hash is asked for under
 * getHashType() and, once given, callApi sends the request.
 */
public abstract class BaseHashRequest implements HashGenerationListener {
    protected PaymentParams paymentParams;
    protected PayuConfig payuConfig = new PayuConfig();
    protected Object listener;

    public BaseHashRequest(PaymentParams paymentParams, Object listener) {
        this.paymentParams = paymentParams;
        this.listener = listener;
        // 0 is the production gateway
        payuConfig.environment = CheckoutState.INSTANCE.isProduction() ? 0 : 1;
    }

    public abstract String getCommandName();

    public abstract void callApi(String hash);

    public String getHashType() {
        return getCommandName();
    }

    public void onHashGenerated(String hash) {
        callApi(hash);
    }

    @Override
    public void onHashGenerated(HashMap<String, String> map) {
        String hash = map.get(getHashType());
        // A missing or empty hash under getHashType() is dropped: callApi never runs and no
        // listener hears back. Example: the map {"payment_source": "h"} with that hash type calls
        // callApi("h").
        if (hash != null && !hash.isEmpty()) callApi(hash);
    }
}
