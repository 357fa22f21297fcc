package com.cashfree.pg.analytics.analytics;

import android.util.Base64;

import com.cashfree.pg.analytics.ContextManager;
import com.cashfree.pg.analytics.analytics.event.CFAnalyticsEvent;
import com.cashfree.pg.analytics.analytics.event.CFPaymentEvent;
import com.cashfree.pg.analytics.base.CFLogger;
import com.cashfree.pg.analytics.base.IConversion;
import com.cashfree.pg.analytics.base.IDescription;
import com.cashfree.pg.analytics.database.CFDbEvent;
import com.cashfree.pg.analytics.database.PaymentEvent;
import com.cashfree.pg.analytics.persistence.CFPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for one stored payment event, sent as Base64-encoded JSON.
 */
public final class SDKLogRequest implements IConversion, IDescription {
    private final CFPaymentEvent paymentEvent;

    private SDKLogRequest(CFPaymentEvent paymentEvent) {
        this.paymentEvent = paymentEvent;
    }

    /**
     * Rebuilds a CFPaymentEvent from the stored row and converts each stored event using the
     * current persistence and context. Logged exceptions are carried over unchanged.
     */
    public static SDKLogRequest fromPaymentEvent(PaymentEvent paymentEvent, CFPersistence cfPersistence, ContextManager contextManager) {
        CFPaymentEvent cfPaymentEvent = new CFPaymentEvent(
                paymentEvent.getEnvironment(),
                paymentEvent.getToken(),
                paymentEvent.getAppId(),
                paymentEvent.getRelease(),
                paymentEvent.getSdkVersion(),
                paymentEvent.getSource(),
                paymentEvent.getRequestId(),
                paymentEvent.getContexts(),
                paymentEvent.getTimestamp()
        );

        List<CFAnalyticsEvent> analyticsEvents = new ArrayList<>();
        for (CFDbEvent cfDbEvent : paymentEvent.getCfDbEventList()) {
            CFAnalyticsEvent analyticsEvent = CFAnalyticsEvent.fromCFDbEvent(
                    cfDbEvent,
                    cfPersistence,
                    contextManager
            );

            analyticsEvents.add(analyticsEvent);
        }

        cfPaymentEvent.setCfEventList(analyticsEvents);
        cfPaymentEvent.setCfLoggedExceptions(paymentEvent.getCfLoggedExceptions());

        return new SDKLogRequest(cfPaymentEvent);
    }

    public String getEnvironment() {
        return paymentEvent.getEnvironment();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject base64Obj = new JSONObject();

        // The whole event JSON becomes one Base64 "data" field. NO_WRAP keeps it on a single line,
        // so {} becomes "e30=". On Android getBytes uses UTF-8.
        try {
            base64Obj.put(
                    "data",
                    Base64.encodeToString(
                            paymentEvent.toJSON().toString().getBytes(),
                            Base64.NO_WRAP
                    )
            );
        } catch (JSONException e) {
            // On failure the returned object has no "data" field.
            CFLogger.getInstance().e("SDKLoggingRequest", e.getMessage());
        }

        return base64Obj;
    }

    @Override
    public Map<String, String> toMap() {
        // This request has no map form, so it returns null.
        return null;
    }
}
