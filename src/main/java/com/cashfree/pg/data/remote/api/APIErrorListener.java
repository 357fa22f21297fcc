/*
 * Receives a failed checkout call's message on the main thread: either the server's body or a
 * fixed text.
 */
package com.cashfree.pg.data.remote.api;

public interface APIErrorListener {
    void onError(String message);
}
