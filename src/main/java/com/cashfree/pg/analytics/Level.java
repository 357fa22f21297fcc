package com.cashfree.pg.analytics;

/**
 * Severity names; a recorded crash stores the name of fatal as its level.
 */
public enum Level {
    fatal,
    error,
    warning,
    info,
    debug,
}
