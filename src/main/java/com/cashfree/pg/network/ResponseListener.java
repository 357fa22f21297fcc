/*
 * Outcome callbacks for one API call; GETApi and POSTApi send onFinish after the outcome.
 */
package com.cashfree.pg.network;

public interface ResponseListener {
    void onStart();

    void onError(byte[] responseBytes);

    void onResponse(byte[] responseBytes);

    void onFinish();

    void onRequestCancelled();

    void onNetworkNotConnected();

    void onErrorAfterRetry();
}
