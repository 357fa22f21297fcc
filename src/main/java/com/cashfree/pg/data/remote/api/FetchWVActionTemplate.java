/*
 * Posts a single appId form field to the action-template endpoint under the stage's base URL; the
 * outcome reaches the listeners on the main thread.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;

import com.cashfree.pg.utils.ApiConstants;

import java.util.Collections;

/**
 * Fetches the merchant app's action template: which bank-page actions (OTP, customer id) the
 * checkout page may hand to the app.
 */
public class FetchWVActionTemplate {
    public void fetchTemplate(Context context, String stage, String appId, APISuccessListener successListener, APIErrorListener errorListener) {
        // A null appId is sent as an empty value, so the request always carries the appId field.
        new CheckoutApiRequest("FetchWVActionTemplate").post(context, ApiConstants.getBaseUrl(stage) + "api/v1/sdk/action-template",
                Collections.singletonMap("appId", appId == null ? "" : appId), successListener, errorListener);
    }
}
