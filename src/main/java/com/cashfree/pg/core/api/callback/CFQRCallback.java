/*
 * Delivered by CFCallbackEventBus.publishQR, and dropped when no QR callback is set.
 */
package com.cashfree.pg.core.api.callback;

/**
 * Gets the QR code of a QR code payment, a Base64 PNG. Called on the main thread.
 */
public interface CFQRCallback {
    void onQRFetched(String base64QrPng);
}
