/*
 * Holds SDK-wide constants: the release label that analytics reports and the channel names sent to
 * the server.
 */
package com.cashfree.pg.core.hidden.utils;

public final class Constants {

    /**
     * The release that analytics reports.
     */
    public static final String RELEASE = "core-" + com.cashfree.pg.core.BuildConfig.VERSION_NAME;

    /**
     * The names are the values the server takes.
     */
    public enum Channel {
        link, collect, qrcode
    }

    private Constants() {
    }
}
