/*
 * Holds one Android Context and reads network state, free memory and app, OS and device details
 * from it. initialize must run before getInstance, which otherwise returns null, and each
 * initialize call replaces the instance. prepareContexts builds the JSON string of the app, os and
 * device contexts.
 */
package com.cashfree.pg.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cashfree.pg.cf_analytics.context.CFAppContext;
import com.cashfree.pg.cf_analytics.context.CFDeviceContext;
import com.cashfree.pg.cf_analytics.context.CFOSContext;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextManager {
    private final Context mContext;
    private static ContextManager INSTANCE;

    public ContextManager(Context mContext) {
        this.mContext = mContext;
    }

    public static synchronized ContextManager getInstance() {
        return INSTANCE;
    }

    public static void initialize(Context context) {
        INSTANCE = new ContextManager(context);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isNetworkConnected() {
        // With no context, the method reports connected rather than offline.
        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnectedOrConnecting();
        }

        return true;
    }

    public String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if(ni == null) {
            return "NOT CONNECTED";
        } else {
            // Any active type other than mobile, such as Ethernet, is reported as "Wifi".
            return ni.getType() == ConnectivityManager.TYPE_MOBILE ? "Mobile" : "Wifi";
        }
    }

    public String getFreeRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // 1048576 is 1024 × 1024 bytes, and the double divisor keeps the fraction; for example,
        // availMem 2147483648 gives "2048.0 MB".
        return String.valueOf(mi.availMem / 1048576D) + " MB";
    }

    public String prepareContexts() {
        JSONObject contexts = new JSONObject();

        // A JSONException stops at the failing key; keys already put stay, so the string can hold
        // fewer than three contexts.
        try {
            contexts.put("app", new CFAppContext(mContext).toJSON());
            contexts.put("os", new CFOSContext().toJSON());
            contexts.put("device", new CFDeviceContext(CFPersistence.getInstance().getUserID()).toJSON());
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFPaymentEvent", e.getMessage());
        }

        return contexts.toString();
    }
}
