package com.cashfree.pg.analytics.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cashfree.pg.analytics.ContextManager;
import com.cashfree.pg.analytics.analytics.event.CFPaymentEvent;
import com.cashfree.pg.analytics.base.CFLogger;
import com.cashfree.pg.analytics.base.IAction;
import com.cashfree.pg.analytics.crash.CFLoggedException;
import com.cashfree.pg.analytics.database.CFDatabaseService;
import com.cashfree.pg.analytics.database.PaymentEvent;
import com.cashfree.pg.analytics.persistence.CFPersistence;

import java.util.concurrent.Executors;

public final class CFAnalyticsService {
    private static CFAnalyticsService INSTANCE;
    private final CFDatabaseService cfDatabaseService;
    private final CFPersistence cfPersistence;
    private final ContextManager contextManager;
    private final boolean analyticsEnabled;
    private final EventDeleteListener sendEventsListener;

    /**
     * Reads the manifest meta-data flag cashfree_pg_core_reporting_enabled, which defaults to
     * true. The result is fixed for the life of this instance.
     */
    private CFAnalyticsService(CFDatabaseService cfDatabaseService,
                               CFPersistence cfPersistence,
                               ContextManager contextManager) {
        this.cfDatabaseService = cfDatabaseService;
        this.cfPersistence = cfPersistence;
        this.contextManager = contextManager;
        // A successfully sent event is deleted from the database, so a failed one stays stored and
        // is sent again on a later call.
        this.sendEventsListener = cfDatabaseService::deletePaymentEvent;

        boolean enabled;
        try {
            Context context = contextManager.getContext();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            enabled = applicationInfo.metaData.getBoolean("cashfree_pg_core_reporting_enabled", true);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Reporting stays on when the package info cannot be read.
            enabled = true;
        } // Stay enabled if we are unable to get metadata.

        this.analyticsEnabled = enabled;
    }

    public static synchronized void initialize(CFDatabaseService cfDatabaseService,
                                               CFPersistence cfPersistence,
                                               ContextManager contextManager) {
        INSTANCE = new CFAnalyticsService(cfDatabaseService,
                cfPersistence,
                contextManager);
    }

    /**
     * Returns null until initialize has been called.
     */
    public static CFAnalyticsService getInstance() {
        return INSTANCE;
    }

    public void isDataPresent(IAction<Boolean> callback) {
        // When disabled, the callback is never invoked.
        if (analyticsEnabled)
            cfDatabaseService.checkIfPaymentsPresent(callback);
    }

    public void addExceptionEvent(CFLoggedException cfLoggedException, Runnable runnable) {
        if (analyticsEnabled)
            cfDatabaseService.addException(cfLoggedException, runnable);
    }

    public void addPaymentEvent(CFPaymentEvent cfPaymentEvent) {
        if (analyticsEnabled)
            cfDatabaseService.addPaymentEvent(PaymentEvent.fromCFPaymentEvent(cfPaymentEvent));
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void sendPaymentEventsToBackend() {
        if (analyticsEnabled) {
            // A new single-thread executor is created on each call.
            Executors.newSingleThreadExecutor().execute(
                    () -> cfDatabaseService.getBatchPaymentEvents(paymentEvents -> {
                        // With an empty batch nothing is sent.
                        if (paymentEvents.size() > 0) {
                            // Each event goes out as its own request, and its result only affects
                            // that event.
                            for (PaymentEvent paymentEvent : paymentEvents) {
                                IAction<Boolean> actionSuccessful = isEventSent -> {
                                    if (isEventSent)
                                        sendEventsListener.onEventSent(paymentEvent);
                                    else
                                        CFLogger.getInstance().d("CFAnalyticsService", "Sending Event Failed");
                                };

                                // The token and app id of each stored event are sent as headers
                                // with it.
                                CFSdkUtilLogHandler.GET(
                                        SDKLogRequest.fromPaymentEvent(paymentEvent, cfPersistence, contextManager),
                                        cfDatabaseService.getExecutor(), actionSuccessful
                                ).sendData(paymentEvent.getToken(), paymentEvent.getAppId());
                            }
                        }
                    })
            );
        }
    }

    public interface EventDeleteListener {
        void onEventSent(PaymentEvent cfPaymentEvent);
    }
}
