package com.cashfree.pg.utils;

import android.util.Log;

/**
 * Debug log of the checkout screens.
 */
public final class CLog {

    private CLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
