/*
 * Sends an SDK log request for an order token and reports the outcome as a single boolean to the
 * action given at creation. sendData starts the network call with this object as its listener. The
 * listener callbacks then map each result to true or false.
 */
package com.cashfree.pg.cf_analytics.handler;

import com.cashfree.pg.base.IAction;
import com.cashfree.pg.cf_analytics.network.CFLoggingRequest;
import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class CFSdkUtilLogHandler implements ResponseListener, IAnalyticsHandler {
    private final CFLoggingRequest cfLoggingRequest;
    private final SDKLogRequest sdkLogRequest;
    private final INetworkChecks networkChecks;
    private final IAction<Boolean> actionSuccessful;


    /**
     * Each handler owns its own CFLoggingRequest running on the given executor.
     */
    private CFSdkUtilLogHandler(final SDKLogRequest sdkLogRequest, final ExecutorService executorService, final INetworkChecks networkChecks, final IAction<Boolean> actionSuccessful) {
        cfLoggingRequest = new CFLoggingRequest(executorService);
        this.sdkLogRequest = sdkLogRequest;
        this.networkChecks = networkChecks;
        this.actionSuccessful = actionSuccessful;
    }

    /**
     * Factory method, and the only way to build a handler, since the constructor is private.
     */
    public static CFSdkUtilLogHandler GET(final SDKLogRequest sdkLogRequest, final ExecutorService executorService, final INetworkChecks networkChecks, final IAction<Boolean> actionSuccessful) {
        return new CFSdkUtilLogHandler(sdkLogRequest, executorService, networkChecks, actionSuccessful);
    }

    /**
     * Every failure callback reports false. Only onResponse reports true, and onStart and onFinish
     * report nothing.
     */
    @Override
    public void onError(byte[] bytes) {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onErrorAfterRetry() {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onNetworkNotConnected() {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onRequestCancelled() {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onResponse(byte[] bytes) {
        actionSuccessful.onAction(true);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void sendData(final String token) {
        final Map<String, String> connectionProps = new HashMap<>();
        // CFLoggingRequest.execute reads the token back from this "orderToken" entry to build the
        // URL. The same map is also passed on as the connection properties.
        connectionProps.put("orderToken", token);
        cfLoggingRequest.execute(sdkLogRequest, connectionProps, this, networkChecks);
    }
}
