/*
 * Five severity names, fatal through debug, spelled lowercase as constants.
 */
package com.cashfree.pg.cf_analytics.crash;

public enum Level {
    fatal,
    error,
    warning,
    info,
    debug,
}
