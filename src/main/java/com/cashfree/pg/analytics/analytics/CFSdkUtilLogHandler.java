package com.cashfree.pg.analytics.analytics;

import com.cashfree.pg.analytics.base.IAction;
import com.cashfree.pg.analytics.base.network.ResponseListener;
import com.cashfree.pg.analytics.network.CFLoggingRequest;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Sends one SDKLogRequest and turns the outcome into true on a response or false on an error.
 */
public final class CFSdkUtilLogHandler implements ResponseListener {
    private final CFLoggingRequest cfLoggingRequest;
    private final IAction<Boolean> actionSuccessful;
    private final SDKLogRequest sdkLogRequest;

    private CFSdkUtilLogHandler(
            SDKLogRequest logRequest,
            ExecutorService executorService,
            IAction<Boolean> actionSuccessful
    ) {
        this.cfLoggingRequest = new CFLoggingRequest(executorService);
        this.sdkLogRequest = logRequest;
        this.actionSuccessful = actionSuccessful;
    }

    public static CFSdkUtilLogHandler GET(
            SDKLogRequest logRequest,
            ExecutorService executorService,
            IAction<Boolean> actionSuccessful
    ) {
        return new CFSdkUtilLogHandler(logRequest, executorService, actionSuccessful);
    }

    /**
     * Header keys are "orderToken" and "appID", and each value may be null when the event has
     * none.
     */
    public void sendData(String orderToken, String appId) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("orderToken", orderToken);
        headers.put("appID", appId);

        // This handler receives the response callbacks, and onStart and onFinish do nothing.
        cfLoggingRequest.execute(sdkLogRequest, CFSdkUtilLogHandler.this, headers);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        actionSuccessful.onAction(true);
    }

    @Override
    public void onError(JSONObject jsonObject) {
        actionSuccessful.onAction(false);
    }

    @Override
    public void onFinish() {
    }
}
