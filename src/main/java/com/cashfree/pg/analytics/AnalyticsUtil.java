/*
 * Static entry points that forward to the CFAnalyticsService and crash-handler singletons. Crash
 * tracking is switched only when the service reports analytics enabled. Uploading stored payment
 * events first asks whether any are stored and sends only on a true answer. Every call reads
 * CFAnalyticsService.getInstance(), so the service must be initialized first.
 */
package com.cashfree.pg.analytics;

import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.base.IAction;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

public class AnalyticsUtil {
    public static void isDataPresent(IAction<Boolean> callback) {
        CFAnalyticsService.getInstance().isDataPresent(callback);
    }

    public static void startCapturing() {
        // The first getInstance call builds the handler, which installs itself as the default
        // uncaught-exception handler; with analytics disabled this call never reaches it.
        if(CFAnalyticsService.getInstance().isAnalyticsEnabled()) {
            CFAnalyticsUncaughtExceptionHandler.getInstance().startExceptionTracking();
        }
    }

    public static void stopCapturing() {
        if(CFAnalyticsService.getInstance().isAnalyticsEnabled()) {
            CFAnalyticsUncaughtExceptionHandler.getInstance().stopExceptionTracking();
        }
    }

    public static void addExceptionEvent(CFLoggedException cfLoggedException, Runnable runnable) {
        CFAnalyticsService.getInstance().addExceptionEvent(cfLoggedException, runnable);
    }

    public static void addPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        CFAnalyticsService.getInstance().addPaymentEvent(cfPaymentEvent);
    }

    public static void sendPaymentEventsToBackend() {
        // With analytics disabled, isDataPresent never calls the callback, so nothing is sent.
        isDataPresent(isItemExisting -> {
            if(isItemExisting)
                CFAnalyticsService.getInstance().sendPaymentEventsToBackend();
        });
    }
}
