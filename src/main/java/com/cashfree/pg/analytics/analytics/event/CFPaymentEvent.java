/*
 * Bundles one payment session's metadata with its CFAnalyticsEvent list, logged exceptions and a
 * pre-serialized contexts string into a single upload payload. The constructor fixes the session
 * fields and starts an empty event list, and setCfEventList and setCfLoggedExceptions replace the
 * lists. toJSON and toMap serialize each event and exception through its own toJSON and add
 * constant platform and dist fields. cfLoggedExceptions has no default, so setCfLoggedExceptions
 * must be given a non-null list before either serializer or getExceptionsJson runs; otherwise the
 * loop throws a NullPointerException.
 */
package com.cashfree.pg.analytics.analytics.event;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CFPaymentEvent implements IConversion {

    /*
     * This contains the entire payment details like payment token, source,
     * event list (which contains events with their event
     * information), error information and device context.
     *
     */
    public final String environment;
    public final String token;
    public final String appId;
    public final String release;
    public final String sdkVersion;
    public final String source;
    public final String requestId;
    public List<CFAnalyticsEvent> cfAnalyticsEventList;
    public final String contexts;
    public final long timestamp;
    public List<CFLoggedException> cfLoggedExceptions;

    public CFPaymentEvent(String environment, String token, String appId, String release, String sdkVersion, String source, String requestId, String contexts, long timestamp) {
        this.environment = environment;
        this.token = token;
        this.appId = appId;
        this.release = release;
        this.sdkVersion = sdkVersion;
        this.source = source;
        this.requestId = requestId;
        this.contexts = contexts;
        this.timestamp = timestamp;
        this.cfAnalyticsEventList = new ArrayList<>();
    }

    public String getAppId() {
        return appId;
    }

    public String getContexts() {
        return contexts;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * Builds a fresh array on each call by serializing every event, so it reflects the list's
     * current contents; an empty list yields an empty array.
     */
    public final JSONArray getEventsJson() {
        JSONArray jsonArray = new JSONArray();
        for (CFAnalyticsEvent cfAnalyticsEvent :
                cfAnalyticsEventList) {
            jsonArray.put(cfAnalyticsEvent.toJSON());
        }
        return jsonArray;
    }

    public final JSONArray getExceptionsJson() {
        JSONArray jsonArray = new JSONArray();
        for (CFLoggedException cfLoggedException :
                cfLoggedExceptions) {
            jsonArray.put(cfLoggedException.toJSON());
        }
        return jsonArray;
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
     * Replaces the list reference rather than copying it, so later changes by the caller affect
     * what gets serialized.
     */
    public void setCfEventList(List<CFAnalyticsEvent> cfAnalyticsEventList) {
        this.cfAnalyticsEventList = cfAnalyticsEventList;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject cfPaymentEventObject = new JSONObject();
        try {
            cfPaymentEventObject.put("environment", environment);
            cfPaymentEventObject.put("platform", "java");
            // sdkVersion gets a fixed prefix, e.g. "2.0.1" becomes "old-2.0.1".
            cfPaymentEventObject.put("dist", "old-" + sdkVersion);
            cfPaymentEventObject.put("release", release);
            cfPaymentEventObject.put("source", source);
            cfPaymentEventObject.put("x-request-id", requestId);

            // The events key is added only when at least one event exists, so an empty session
            // produces no events field.
            JSONArray eventsJsonArray = getEventsJson();

            if (eventsJsonArray.length() > 0) {
                cfPaymentEventObject.put("events", eventsJsonArray);
            }

            cfPaymentEventObject.put("token", token);

            // contexts must hold JSON object text. If it does not, the JSONException is logged and
            // the exceptions array below is never added, so the payload goes out without it.
            cfPaymentEventObject.put("contexts", new JSONObject(contexts));

            JSONArray exceptionsJsonArray = getExceptionsJson();

            if (exceptionsJsonArray.length() > 0) {
                cfPaymentEventObject.put("exceptions", exceptionsJsonArray);
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFPaymentEvent", e.getMessage());
        }
        return cfPaymentEventObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put("environment", environment);
        propertiesMap.put("platform", "java");
        propertiesMap.put("dist", "old-" + sdkVersion);
        propertiesMap.put("release", release);
        propertiesMap.put("source", source);
        propertiesMap.put("x-request-id", requestId);
        // An empty list serializes to the text "[]" here, so this check looks at that text rather
        // than at the array length that toJSON tests.
        String eventsJson = getEventsJson().toString();
        if (!CFTextUtil.isEmpty(eventsJson)) {
            propertiesMap.put("events", eventsJson);
        }
        propertiesMap.put("token", token);
        // contexts is passed through as raw text, whereas toJSON parses it into a nested object.
        propertiesMap.put("contexts", contexts);
        String exceptionJson = getExceptionsJson().toString();
        if (!CFTextUtil.isEmpty(exceptionJson)) {
            propertiesMap.put("exceptions", exceptionJson);
        }
        return propertiesMap;
    }

}
