/*
 * A static singleton that initialize replaces on every call, dropping callbacks set on the
 * previous one; getInstance returns null before the first initialize. Each publish gives the
 * executor a task that posts the callback call to the main thread through
 * ThreadUtil.runOnUIThread. The callback field is read only when that posted task runs, so a
 * callback swapped before then receives the event.
 */
package com.cashfree.pg.core.api.channel;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.ThreadUtil;

import java.util.concurrent.ExecutorService;

/**
 * Holds the merchant's callbacks and hands them the payment's events in order, on the main
 * thread. An event with no callback set is dropped.
 */
public final class CFCallbackEventBus {

    private static CFCallbackEventBus INSTANCE;

    private final ExecutorService executorService;
    private CFCheckoutResponseCallback cfPaymentCallback;
    private CFQRCallback cfqrCallback;

    private CFCallbackEventBus(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public static void initialize(ExecutorService executorService) {
        INSTANCE = new CFCallbackEventBus(executorService);
    }

    public static CFCallbackEventBus getInstance() {
        return INSTANCE;
    }

    public void setCfPaymentCallback(CFCheckoutResponseCallback cfPaymentCallback) {
        this.cfPaymentCallback = cfPaymentCallback;
    }

    public void setCFQRCallback(CFQRCallback cfqrCallback) {
        this.cfqrCallback = cfqrCallback;
    }

    public void publishVerify(String orderId) {
        publish(() -> {
            if (cfPaymentCallback != null) cfPaymentCallback.onPaymentVerify(orderId);
        });
    }

    public void publishFailure(String orderId, CFErrorResponse cfErrorResponse) {
        publish(() -> {
            // The arguments are swapped here: publishFailure takes (orderId, error), while
            // onPaymentFailure takes (error, orderId).
            if (cfPaymentCallback != null) cfPaymentCallback.onPaymentFailure(cfErrorResponse, orderId);
        });
    }

    public void publishQR(String base64QrPng) {
        publish(() -> {
            if (cfqrCallback != null) cfqrCallback.onQRFetched(base64QrPng);
        });
    }

    private void publish(Runnable event) {
        // Two hops, first onto the executor and then onto the UI thread, so publish returns
        // without waiting for the callback.
        executorService.execute(() -> ThreadUtil.runOnUIThread(event));
    }
}
