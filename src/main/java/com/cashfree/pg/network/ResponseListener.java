package com.cashfree.pg.network;

/**
 * onStart comes first. Each path then reports one outcome (network missing, response, error,
 * cancel, or retry failure) and closes with onFinish.
 */
public interface ResponseListener {
    void onStart();

    void onError(byte[] responseBtyes);

    void onResponse(byte[] responseBtyes);

    void onFinish();

    void onRequestCancelled();

    void onNetworkNotConnected();

    void onErrorAfterRetry();
}
