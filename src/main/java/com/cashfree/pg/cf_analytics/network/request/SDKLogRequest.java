/*
 * Wraps one payment event as an upload request. Its JSON body is a single "data" field holding the
 * Base64 of the event's JSON. fromPaymentEvent rebuilds that event from a stored database row.
 */
package com.cashfree.pg.cf_analytics.network.request;

import android.content.Context;
import android.util.Base64;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;
import com.cashfree.pg.cf_analytics.database.PaymentEvent;
import com.cashfree.pg.cf_analytics.event.CFAnalyticsEvent;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SDKLogRequest implements IConversion, IDescription {
    /**
     * Serialized again on every toJSON call.
     */
    private final CFPaymentEvent paymentEvent;

    private SDKLogRequest(CFPaymentEvent paymentEvent) {
        this.paymentEvent = paymentEvent;
    }

    /**
     * Rebuilds a CFPaymentEvent from the stored row and converts each stored event using the
     * context. Logged exceptions are carried over unchanged.
     */
    public static SDKLogRequest fromPaymentEvent(PaymentEvent paymentEvent, Context context) {
        CFPaymentEvent cfPaymentEvent = new CFPaymentEvent(
                paymentEvent.getEnvironment(),
                paymentEvent.getToken(),
                paymentEvent.getRelease(),
                paymentEvent.getSdkVersion(),
                paymentEvent.getSource(),
                paymentEvent.getRequestId(),
                paymentEvent.getContexts(),
                paymentEvent.getTimestamp()
        );

        List<CFAnalyticsEvent> analyticsEvents = new ArrayList<>();
        // Stored events keep their list order, and each one is given the row's token and the
        // context.
        for (CFDbEvent cfDbEvent : paymentEvent.getCfDbEventList()) {
            CFAnalyticsEvent analyticsEvent = CFAnalyticsEvent.fromCFDbEvent(
                    cfDbEvent,
                    paymentEvent.getToken(),
                    context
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

        try {
            // NO_WRAP gives one line with no line breaks; for example, the JSON {"a":1} becomes
            // "eyJhIjoxfQ==".
            base64Obj.put(
                    "data",
                    Base64.encodeToString(
                            paymentEvent.toJSON().toString().getBytes(),
                            Base64.NO_WRAP
                    )
            );
        } catch (JSONException e) {
            // On failure the object is returned without a "data" field.
            CFLoggerService.getInstance().e("SDKLoggingRequest", e.getMessage());
        }

        return base64Obj;
    }

    @Override
    public String getDescription() {
        return "SDKLogRequest";
    }

    @Override
    public Map<String, String> toMap() {
        // The request has no map form; null is returned.
        return null;
    }
}
