package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class NetworkRequest implements IDescription {
    private final String identifier;
    private final ContentType contentType;
    protected final RestApi api;
    protected final ExecutorService executorService;
    /**
     * Both the network check and the listener must be set before execute: makeApiCall dereferences
     * both without checking for null.
     */
    private INetworkChecks networkChecks;
    private ResponseListener responseListener;

    public NetworkRequest(String identifier, ContentType contentType, RestApi api, ExecutorService executorService) {
        this.identifier = identifier;
        this.contentType = contentType;
        this.api = api;
        this.executorService = executorService;
    }

    public void cancel() {
        // The disconnect runs off the caller's thread, so cancel() returns without waiting on the
        // connection; the executor is shut down once that one task has run.
        ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();
        cancelExecutor.execute(() -> {
            if (api != null) {
                api.cancelOngoingCall();
            }
        });
        cancelExecutor.shutdown();
    }

    protected void execute(String url, IConversion bodyMap) {
        // With no headers given, an empty map is passed so the API classes can iterate it without
        // a null check.
        execute(url, bodyMap, Collections.emptyMap());
    }

    protected void execute(String url, IConversion bodyMap, Map<String, String> headerMap) {
        // If the executor rejects the task, the failure is logged and the listener is told that
        // the call failed, then that it finished.
        try {
            executorService.execute(() -> {
                api.makeApiCall(url, contentType, headerMap, bodyMap, networkChecks, responseListener);
            });
        } catch (Exception e) {
            CFLoggerService.getInstance().e("NetworkRequest", "Failed to execute network request for : " + getDescription());
            responseListener.onErrorAfterRetry();
            responseListener.onFinish();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public INetworkChecks getNetworkChecks() {
        return networkChecks;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public void setNetworkChecks(INetworkChecks networkChecks) {
        this.networkChecks = networkChecks;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }
}
