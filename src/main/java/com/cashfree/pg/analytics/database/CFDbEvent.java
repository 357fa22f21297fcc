/*
 * Immutable value object for one USER_EVENT row, built from a cursor in
 * CFDatabaseService.getAllEvents and written field for field by addEvent.
 */
package com.cashfree.pg.analytics.database;

public final class CFDbEvent {

    /**
     * Token of the payment this event belongs to, stored in the non-unique _id column so many
     * events may share it.
     */
    public final String token;
    public final String name;
    public final String networkType;
    /**
     * Kept as text in the free_ram column.
     */
    public final String memoryAvailable;
    /**
     * May be null; extra_params is the only column that accepts it.
     */
    public final String extraParameters;
    public final long timestamp;

    public CFDbEvent(String token, String name, String networkType, String memoryAvailable, String extraParameters, long timestamp) {
        this.token = token;
        this.name = name;
        this.networkType = networkType;
        this.memoryAvailable = memoryAvailable;
        this.extraParameters = extraParameters;
        this.timestamp = timestamp;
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
