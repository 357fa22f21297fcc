/*
 * Collects the app, OS and device contexts as JSON objects under the keys "app", "os" and "device"
 * and returns the text of the whole object. If a put throws, the error is logged and the text
 * holds only the keys that were put before it.
 */
package com.cashfree.pg.cf_analytics.util;

import android.content.Context;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.context.CFAppContext;
import com.cashfree.pg.cf_analytics.context.CFDeviceContext;
import com.cashfree.pg.cf_analytics.context.CFOSContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsUtil {

    private AnalyticsUtil() {
    }

    /**
     * The app, OS and device contexts of a payment event, as JSON text.
     */
    public static String prepareContexts(Context context, String userId) {
        JSONObject contexts = new JSONObject();
        try {
            // Each context is built again on every call; userId goes only to the device context.
            contexts.put("app", new CFAppContext(context).toJSON());
            contexts.put("os", new CFOSContext().toJSON());
            contexts.put("device", new CFDeviceContext(userId).toJSON());
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("AnalyticsUtil", e.getMessage());
        }
        return contexts.toString();
    }
}
