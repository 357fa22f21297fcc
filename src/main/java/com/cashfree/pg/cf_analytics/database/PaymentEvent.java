/*
 * Represents one payment record whose scalar fields mirror the PAYMENT_EVENT columns, together
 * with the user events and logged exceptions gathered for the same token. fromCFPaymentEvent
 * copies the scalar fields from a CFPaymentEvent and starts with an empty event list. The
 * exception list stays null until setCfLoggedExceptions is called. The two lists are the only
 * mutable state and are held by reference, so a caller that fills a list returned by a getter
 * changes this object.
 */
package com.cashfree.pg.cf_analytics.database;

import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;

import java.util.ArrayList;
import java.util.List;

public final class PaymentEvent {
    private final String environment;
    private final String token;
    private final String sdkVersion;
    private final String release;
    private final String source;
    private final String requestId;
    private final String contexts;
    private final long timestamp;
    /**
     * Each setter replaces its list wholesale and does not copy the list it receives.
     */
    private List<CFDbEvent> cfDbEventList;
    private List<CFLoggedException> cfLoggedExceptions;

    /**
     * The parameter order differs from the field order: release comes after requestId, and every
     * caller must match that order.
     */
    public PaymentEvent(String token, String environment, String sdkVersion, String source, String requestId, String release, String contexts, long timestamp, List<CFDbEvent> cfDbEventList) {
        this.token = token;
        this.environment = environment;
        this.sdkVersion = sdkVersion;
        this.source = source;
        this.requestId = requestId;
        this.release = release;
        this.contexts = contexts;
        this.timestamp = timestamp;
        this.cfDbEventList = cfDbEventList;
    }


    /**
     * Passes getRelease in the sixth position to fit the constructor order; a fresh ArrayList
     * gives an empty, mutable event list.
     */
    public static PaymentEvent fromCFPaymentEvent(CFPaymentEvent paymentEvent) {
        return new PaymentEvent(paymentEvent.getToken(),
                paymentEvent.getEnvironment(),
                paymentEvent.getSdkVersion(),
                paymentEvent.getSource(),
                paymentEvent.getRequestId(),
                paymentEvent.getRelease(),
                paymentEvent.getContexts(),
                paymentEvent.getTimestamp(),
                new ArrayList<>());
    }

    public List<CFDbEvent> getCfDbEventList() {
        return cfDbEventList;
    }

    /**
     * Returns null for instances built by fromCFPaymentEvent until the setter has run.
     */
    public List<CFLoggedException> getCfLoggedExceptions() {
        return cfLoggedExceptions;
    }

    public String getContexts() {
        return contexts;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getRelease() {
        return release;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setCfDbEventList(List<CFDbEvent> cfDbEventList) {
        this.cfDbEventList = cfDbEventList;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    @Override
    public String toString() {
        // Environment is printed without quotes, unlike the other strings; the lists print through
        // their elements' toString.
        return "PaymentEvent{" +
                "environment=" + environment +
                ", token='" + token + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", release='" + release + '\'' +
                ", source='" + source + '\'' +
                ", requestId='" + requestId + '\'' +
                ", contexts='" + contexts + '\'' +
                ", timestamp=" + timestamp +
                ", cfDbEventList=" + cfDbEventList +
                ", cfLoggedExceptions=" + cfLoggedExceptions +
                '}';
    }
}
