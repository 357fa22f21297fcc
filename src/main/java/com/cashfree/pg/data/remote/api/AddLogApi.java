/*
 * Posts the given parameters as a form to the logs endpoint under the stage's base URL; the
 * outcome reaches the listeners on the main thread.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.ApiConstants;

import java.util.Map;

/**
 * Uploads a checkout's event log ("eventLog").
 */
public class AddLogApi {
    public void addLog(Context context, String stage, Map<String, String> params, APISuccessListener successListener, APIErrorListener errorListener) {
        new CheckoutApiRequest("AddLogApi").post(context, ApiConstants.getBaseUrl(stage) + "api/v1/sdk/logs", params, successListener, errorListener);
    }
}
