/*
 * Immutable value holding one user-event row, whose fields mirror the USER_EVENT columns: token,
 * event name, network type, free memory, serialized extra parameters and timestamp. fromCFEvent
 * copies these from a CFAnalyticsEvent and turns its extra data into a single string. toString
 * renders all six fields.
 */
package com.cashfree.pg.cf_analytics.database;

import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;

public final class CFDbEvent {
    private final String token;
    private final String name;
    private final String networkType;
    private final String memoryAvailable;
    private final String extraParameters;
    private final long timestamp;

    public CFDbEvent(String token, String name, String networkType, String memoryAvailable, String extraParameters, long timestamp) {
        this.token = token;
        this.name = name;
        this.networkType = networkType;
        this.memoryAvailable = memoryAvailable;
        this.extraParameters = extraParameters;
        this.timestamp = timestamp;
    }


    /**
     * Arguments follow the constructor order; extraDataToString flattens the extra data so it is
     * held as one string.
     */
    public static CFDbEvent fromCFEvent(CFAnalyticsEvent event) {
        return new CFDbEvent(event.getOrderToken(),
                event.getEventName(),
                event.getNetworktype(),
                event.getFreeram(),
                event.extraDataToString(),
                event.getTimeStamp());
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public String getMemoryAvailable() {
        return memoryAvailable;
    }

    public String getName() {
        return name;
    }

    public String getNetworkType() {
        return networkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    /**
     * Text fields are single-quoted, e.g. name='x', while the timestamp is printed bare.
     */
    @Override
    public String toString() {
        return "CFDbEvent{" +
                "token='" + token + '\'' +
                ", name='" + name + '\'' +
                ", networkType='" + networkType + '\'' +
                ", memoryAvailable='" + memoryAvailable + '\'' +
                ", extraParameters='" + extraParameters + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
