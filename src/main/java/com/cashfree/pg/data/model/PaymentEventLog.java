/*
 * Builds one JSON object at construction with the app, SDK, order, source, package and device
 * fields, and puts the events array inside it by reference, so events added later appear in the
 * same object. addEvent appends an entry with the event name, source, current time in milliseconds
 * and any extra pairs; toString serialises the whole object. Both are synchronized on the
 * instance, so a serialisation never sees a half-written entry.
 */
package com.cashfree.pg.data.model;

import android.content.Context;
import android.os.Build;

import com.cashfree.pg.utils.ApiConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The events of one checkout, in order, with the order and device they belong to. toString gives
 * the log as the JSON that is uploaded.
 */
public class PaymentEventLog {

    private final JSONObject log = new JSONObject();
    private final JSONArray events = new JSONArray();

    public PaymentEventLog(String appId, String sdkVersion, String orderId, Context context, String source) {
        try {
            // osVersion is the numeric API level; device joins manufacturer and model with a
            // space.
            log.put("appId", appId).put("sdkVersion", sdkVersion).put("orderId", orderId)
                    .put("source", source).put("packageName", context.getPackageName())
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL).put("osVersion", Build.VERSION.SDK_INT)
                    .put("events", events);
        } catch (JSONException ignored) {
            // the keys are not null
        }
    }

    public void addEvent(ApiConstants.PAYMENT_EVENTS event, String source) {
        // The empty map adds no extra keys to the entry.
        addEvent(event, source, Collections.<String, String>emptyMap());
    }

    public synchronized void addEvent(ApiConstants.PAYMENT_EVENTS event, String source, Map<String, String> extra) {
        try {
            JSONObject entry = new JSONObject().put("event", event.name()).put("source", source)
                    .put("time", System.currentTimeMillis());
            for (Map.Entry<String, String> value : extra.entrySet()) {
                // Extras are written after event, source and time, so an extra with one of those
                // names replaces the standard value.
                entry.put(value.getKey(), value.getValue());
            }
            events.put(entry);
        } catch (JSONException ignored) {
            // the keys are not null
        }
    }

    @Override
    public synchronized String toString() {
        return log.toString();
    }
}
