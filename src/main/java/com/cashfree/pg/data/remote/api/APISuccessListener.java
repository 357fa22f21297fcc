/*
 * Receives a checkout call's response body as UTF-8 text, on the main thread.
 */
package com.cashfree.pg.data.remote.api;

public interface APISuccessListener {
    void onSuccess(String response);
}
