/*
 * Each call builds a new ContextManager from the given context and returns its string, so nothing
 * is cached between events.
 */
package com.cashfree.pg.cf_analytics.event;

import android.content.Context;

import com.cashfree.pg.analytics.ContextManager;

/**
 * The device state an event records when it is built.
 */
final class ContextUtils {

    private ContextUtils() {
    }

    static String getFreeRam(Context context) {
        return new ContextManager(context).getFreeRam();
    }

    static String getNetworkType(Context context) {
        return new ContextManager(context).getNetworkType();
    }
}
