/*
 * Thin static wrappers that publish verify, failure and QR results on the CFCallbackEventBus
 * singleton; the activities in this package call the verify and failure ones.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.api.channel.CFCallbackEventBus;

/**
 * Sends a payment's outcome to the merchant's callbacks.
 */
public final class CFCallbackUtil {

    private CFCallbackUtil() {
    }

    public static void sendOnFailure(String orderId, CFErrorResponse cfErrorResponse) {
        CFCallbackEventBus.getInstance().publishFailure(orderId, cfErrorResponse);
    }

    public static void sendOnVerify(String orderId) {
        CFCallbackEventBus.getInstance().publishVerify(orderId);
    }

    public static void sendOnQRFetched(String base64QrPng) {
        CFCallbackEventBus.getInstance().publishQR(base64QrPng);
    }
}
