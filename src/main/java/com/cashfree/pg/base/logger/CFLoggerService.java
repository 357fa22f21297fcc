/*
 * Singleton that compares the set level against each message's level before it forwards the
 * message to Log.
 */
package com.cashfree.pg.base.logger;

import android.util.Log;

/**
 * Process-wide logger over android.util.Log. Messages below the logging level are dropped, and a
 * null message is logged as "null".
 */
public final class CFLoggerService {

    private static final CFLoggerService INSTANCE = new CFLoggerService();

    /**
     * Starts at DEBUG, so both d and e pass. Setting ERROR (6) silences d, because 6 > DEBUG (3),
     * but lets e through.
     */
    private int loggingLevel = Log.DEBUG;

    private CFLoggerService() {
    }

    public static CFLoggerService getInstance() {
        return INSTANCE;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public void d(String tag, String message) {
        if (loggingLevel <= Log.DEBUG) Log.d(tag, String.valueOf(message));
    }

    public void e(String tag, String message) {
        if (loggingLevel <= Log.ERROR) Log.e(tag, String.valueOf(message));
    }
}
