/*
 * Process-wide singleton that starts the checkout screen. doPayment prepares the shared state the
 * screen reads: the persisted payment, the core payment service, the image cache and the callback
 * bus. Only after that does it start the activity. The callback must therefore be set before
 * doPayment for it to reach the bus.
 */
package com.cashfree.pg.ui.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.hidden.CFPaymentService;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEventBus;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;

import java.util.concurrent.Executors;

/**
 * The merchant app's entry to the checkout screen: it opens the screen for an order, and the
 * checkout's result comes to the callback.
 */
public final class CFPaymentGatewayService {

    private static final CFPaymentGatewayService INSTANCE = new CFPaymentGatewayService();

    private CFCheckoutResponseCallback checkoutCallback;

    private CFPaymentGatewayService() {
    }

    public static CFPaymentGatewayService getInstance() {
        return INSTANCE;
    }

    public void setCheckoutCallback(CFCheckoutResponseCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    public void doPayment(Context context, CFDropCheckoutPayment cfDropCheckoutPayment) throws CFException {
        if (cfDropCheckoutPayment == null) throw CFError.INVALID_PAYMENT_OBJECT.getException();
        // The long-lived services get the application context, so they do not keep the caller's
        // activity alive.
        Context appContext = context.getApplicationContext();
        CFUIPersistence.initialize(appContext);
        // Clears the previous transaction's data before storing the new payment, so only this
        // order's data is kept.
        CFUIPersistence.getInstance().clearTransactionalData();
        CFUIPersistence.getInstance().setCheckoutPayment(cfDropCheckoutPayment);
        CFPaymentService.initialize(appContext);
        // The cache is given a lambda rather than a fixed answer, so connectivity is read afresh
        // whenever the cache asks.
        ImageCachingService.initialize(appContext, () -> NetworkConnectivityUtil.isNetworkConnected(appContext),
                Executors.newSingleThreadExecutor());
        // The bus takes the callback as it is now; a callback set afterwards does not reach this
        // checkout.
        CFNativeCallbackEventBus.initialize(checkoutCallback);
        Intent intent = new Intent(context, CashfreeNativeCheckoutActivity.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform rejects the call.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
