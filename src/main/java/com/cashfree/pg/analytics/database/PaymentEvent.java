/*
 * Carries one payment session's analytics. The scalar fields map onto a PAYMENT_EVENT row, while
 * the two lists hold the user events and logged exceptions that share its token and live in their
 * own tables. Instances come either from a CFPaymentEvent via fromCFPaymentEvent or from a
 * database read that builds the object with no lists and then fills them through the setters. The
 * list fields stay mutable so a loaded payment can be assembled after construction.
 */
package com.cashfree.pg.analytics.database;

import com.cashfree.pg.analytics.analytics.event.CFPaymentEvent;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

import java.util.ArrayList;
import java.util.List;

public final class PaymentEvent {

    /**
     * Primary key of PAYMENT_EVENT and the value that USER_EVENT and USER_EXCEPTION rows carry in
     * _id to point back to this payment.
     */
    public final String token;
    public final String appId;
    public final String environment;
    public final String sdkVersion;
    public final String source;
    public final String requestId;
    public final String release;
    public final String contexts;
    public final long timestamp;
    /**
     * Not final, because the database reader constructs with null here and sets the list
     * afterwards.
     */
    public List<CFDbEvent> cfDbEventList;
    /**
     * Not set by the constructor, so it is null until setCfLoggedExceptions runs.
     */
    public List<CFLoggedException> cfLoggedExceptions;

    public PaymentEvent(String token, String appId, String environment, String sdkVersion, String source, String requestId, String release, String contexts, long timestamp, List<CFDbEvent> cfDbEventList) {
        this.token = token;
        this.appId = appId;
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
     * Copies each scalar field of the source event in constructor order and starts with an empty,
     * mutable event list; the exception list stays null.
     */
    public static PaymentEvent fromCFPaymentEvent(CFPaymentEvent event) {
        return new PaymentEvent(
                event.getToken(),
                event.getAppId(),
                event.getEnvironment(),
                event.getSdkVersion(),
                event.getSource(),
                event.getRequestId(),
                event.getRelease(),
                event.getContexts(),
                event.getTimestamp(),
                new ArrayList<>()
        );
    }

    public String getAppId() {
        return appId;
    }

    public List<CFDbEvent> getCfDbEventList() {
        return cfDbEventList;
    }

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

    /**
     * Replaces the list reference rather than copying into it, so later changes to the passed list
     * show through this object.
     */
    public void setCfDbEventList(List<CFDbEvent> cfDbEventList) {
        this.cfDbEventList = cfDbEventList;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    @Override
    public String toString() {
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
