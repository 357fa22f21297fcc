/*
 * Singleton that checks every analytics write against an enabled flag, read once from the app's
 * manifest meta-data. Records are handed to a database service built with a single-thread
 * executor. It keeps the current order token, which new user events carry. An upload reads stored
 * payment events in a batch and sends each one as a request. Each row whose send succeeds is
 * deleted through the listener.
 */
package com.cashfree.pg.cf_analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.base.IAction;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.database.CFDatabaseService;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;
import com.cashfree.pg.cf_analytics.database.PaymentEvent;
import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.cf_analytics.handler.CFSdkUtilLogHandler;
import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.NetworkConnectivityUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CFAnalyticsService {
    /**
     * Assigned only by initialize; getInstance returns null before that.
     */
    private static CFAnalyticsService INSTANCE;
    private final CFDatabaseService cfDatabaseService;
    private final Context context;
    private final boolean analyticsEnabled;
    private final EventDeleteListener sendEventsListener;
    /**
     * The order token of the payment being captured; user events are stored under it.
     */
    private String token;

    private CFAnalyticsService(CFDatabaseService cfDatabaseService, Context context) {
        this.cfDatabaseService = cfDatabaseService;
        this.context = context;
        // Removes a stored payment event from the database once its upload is reported successful.
        this.sendEventsListener = cfDatabaseService::deletePaymentEvent;

        boolean enabled;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app that declares no meta-data at all has no bundle.
            Bundle metaData = applicationInfo.metaData;
            // A missing bundle or a missing key both count as enabled; only an explicit false
            // disables reporting.
            enabled = metaData == null || metaData.getBoolean("cashfree_pg_core_reporting_enabled", true);
        } catch (PackageManager.NameNotFoundException ignored) {
            enabled = true;
        } // Stay enabled if we are unable to get metadata.

        this.analyticsEnabled = enabled;
    }

    /**
     * Opens the analytics database with a single-thread executor for its work, and uploads what
     * earlier runs stored before a new payment adds to it.
     */
    public static synchronized void initialize(Context context) {
        // A second initialize replaces the instance with a new database helper and executor.
        INSTANCE = new CFAnalyticsService(
                new CFDatabaseService(new CFDatabaseHelper(context), Executors.newSingleThreadExecutor()),
                context);
        // AnalyticsUtil reads getInstance(), so INSTANCE must be assigned before this upload is
        // started.
        AnalyticsUtil.sendPaymentEventsToBackend();
    }

    public static CFAnalyticsService getInstance() {
        return INSTANCE;
    }

    /**
     * Starts capturing for the payment of this order token: its crashes are recorded from now on.
     */
    public void startCapturing(String token) {
        // Events added after this call carry this token; before any call they carry null.
        this.token = token;
        AnalyticsUtil.startCapturing();
    }

    public void stopCapturing() {
        AnalyticsUtil.stopCapturing();
    }

    public void addEvent(String name, Map<String, String> extraData) {
        // When disabled, the event is dropped without notice.
        if (analyticsEnabled)
            cfDatabaseService.addEvent(CFDbEvent.fromCFEvent(new CFAnalyticsEvent(name, extraData, token, context)));
    }

    public void isDataPresent(IAction<Boolean> callback) {
        // When disabled, the callback is never called, so a caller waiting for the answer gets
        // none.
        if (analyticsEnabled)
            cfDatabaseService.checkIfPaymentsPresent(callback);
    }

    public void addExceptionEvent(CFLoggedException cfLoggedException, Runnable runnable) {
        // When disabled, this method does not run the runnable.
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
            // A new single-thread executor is created on each call, and shut down once its one
            // task has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(
                    () -> cfDatabaseService.getBatchPaymentEvents(paymentEvents -> {
                        // An empty batch sends nothing.
                        if (paymentEvents.size() > 0) {
                            for (PaymentEvent paymentEvent : paymentEvents) {
                                // A failed send only logs, leaving the row in the database.
                                IAction<Boolean> actionSuccessful = isEventSent -> {
                                    if (isEventSent)
                                        sendEventsListener.onEventSent(paymentEvent);
                                    else
                                        CFLoggerService.getInstance().d("CFAnalyticsService", "Sending Event Failed");
                                };

                                // The token of each stored event is sent as a header with it.
                                CFSdkUtilLogHandler.GET(
                                        SDKLogRequest.fromPaymentEvent(paymentEvent, context),
                                        cfDatabaseService.getExecutor(),
                                        () -> NetworkConnectivityUtil.isNetworkConnected(context),
                                        actionSuccessful
                                ).sendData(paymentEvent.getToken());
                            }
                        }
                    })
            );
            // shutdown lets the one queued task finish but accepts no more; it does not wait for
            // the task.
            executor.shutdown();
        }
    }

    /**
     * Called once for each event whose upload was reported successful.
     */
    public interface EventDeleteListener {
        void onEventSent(PaymentEvent cfPaymentEvent);
    }
}
