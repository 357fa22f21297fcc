/*
 * Forwards core events to the analytics service singleton, sending each UserEvents constant by its
 * name.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.core.hidden.analytics.UserEvents;

import java.util.Map;

/**
 * Core's way into the analytics service.
 */
public final class AnalyticsUtil {

    private AnalyticsUtil() {
    }

    public static void addEvent(UserEvents userEvent) {
        addEvent(userEvent, null);
    }

    public static void addEvent(UserEvents userEvent, Map<String, String> extraData) {
        // The event is identified by the constant's name, so renaming a UserEvents constant
        // changes what is recorded.
        CFAnalyticsService.getInstance().addEvent(userEvent.name(), extraData);
    }

    public static void addPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        // Fully qualified because the analytics module's class has the same simple name as this
        // one.
        com.cashfree.pg.analytics.AnalyticsUtil.addPaymentEvent(cfPaymentEvent);
    }
}
