/*
 * Sends analytics data for one order token; CFSdkUtilLogHandler implements it.
 */
package com.cashfree.pg.cf_analytics.handler;

public interface IAnalyticsHandler {
    void sendData(final String token);
}
