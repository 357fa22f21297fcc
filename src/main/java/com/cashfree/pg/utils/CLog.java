/*
 * Logs for the checkout screens through android.util.Log, with one static switch that silences
 * debug lines for a host app that is not debuggable.
 */
package com.cashfree.pg.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug log of the checkout screens.
 */
public final class CLog {

    /**
     * Debug lines are written until getBuildConfigValue finds a host app that is not debuggable.
     */
    private static boolean debug = true;

    private CLog() {
    }

    /**
     * Takes the debug switch from the host app's build: debug lines only for a debuggable app.
     */
    public static void getBuildConfigValue(Context context) {
        // Until this runs, debug starts true, so debug lines are written. Error lines ignore the
        // switch.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String message) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it is logged.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
