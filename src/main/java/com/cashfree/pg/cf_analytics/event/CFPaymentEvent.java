/*
 * Bundles a batch of analytics events and logged exceptions with session details into one payload.
 * The session details are environment, release, SDK version, source, request id, token and
 * contexts. Callers build it with these fields, then fill the two lists through the setters.
 * toJSON nests each event's and exception's own toJSON output in arrays. toMap flattens the same
 * data into strings, keeping the arrays and contexts as JSON text. The platform field is fixed to
 * "java" in both outputs.
 */
package com.cashfree.pg.cf_analytics.event;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.cf_analytics.crash.CFLoggedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CFPaymentEvent implements IConversion {
    private final String token;
    private final String environment;
    private final String release;
    private final String source;
    private final String requestId;
    private final String sdkVersion;
    /**
     * JSON object text; toJSON parses it into a nested object, while toMap passes it through as a
     * string.
     */
    private final String contexts;
    private final long timestamp;
    private List<CFAnalyticsEvent> cfAnalyticsEventList;
    private List<CFLoggedException> cfLoggedExceptions;

    public CFPaymentEvent(String environment, String token, String release, String sdkVersion, String source, String requestId, String contexts, long timestamp) {
        this.environment = environment;
        this.token = token;
        this.release = release;
        this.sdkVersion = sdkVersion;
        this.source = source;
        this.requestId = requestId;
        this.contexts = contexts;
        this.timestamp = timestamp;

        // Starts as an empty list, so getEventsJson yields an empty array until setCfEventList
        // replaces it.
        this.cfAnalyticsEventList = new ArrayList<>();
    }

    /**
     * Each event converts itself, and array order follows list order.
     */
    private JSONArray getEventsJson() {
        final JSONArray eventsJsonArray = new JSONArray();
        for (CFAnalyticsEvent cfAnalyticsEvent : cfAnalyticsEventList) {
            eventsJsonArray.put(cfAnalyticsEvent.toJSON());
        }

        return eventsJsonArray;
    }

    private JSONArray getExceptionsJson() {
        final JSONArray exceptionsJsonArray = new JSONArray();
        for (CFLoggedException cfLoggedException : cfLoggedExceptions) {
            exceptionsJsonArray.put(cfLoggedException.toJSON());
        }

        return exceptionsJsonArray;
    }

    public List<CFAnalyticsEvent> getCfEventList() {
        return cfAnalyticsEventList;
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
     * Stores the caller's list reference itself, so later changes to that list show up in the
     * output.
     */
    public void setCfEventList(List<CFAnalyticsEvent> cfEventList) {
        this.cfAnalyticsEventList = cfEventList;
    }

    public void setCfLoggedExceptions(List<CFLoggedException> cfLoggedExceptions) {
        this.cfLoggedExceptions = cfLoggedExceptions;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject dataJsonObject = new JSONObject();

        try {
            // Keys are put in this order. If a later step throws JSONException, the keys already
            // put stay and the rest are missing.
            dataJsonObject.put("environment", environment);
            dataJsonObject.put("platform", "java");
            dataJsonObject.put("dist", sdkVersion);
            dataJsonObject.put("release", release);
            dataJsonObject.put("source", source);
            dataJsonObject.put("x-request-id", requestId);

            JSONArray eventsJsonArray = getEventsJson();
            // The events key is left out entirely when there are no events, rather than sent as an
            // empty array.
            if (eventsJsonArray.length() > 0) {
                dataJsonObject.put("events", eventsJsonArray);
            }
            dataJsonObject.put("token", token);
            // Invalid contexts text throws JSONException here, which skips "exceptions" but keeps
            // everything put above.
            dataJsonObject.put("contexts", new JSONObject(contexts));
            JSONArray exceptionsJsonArray = getExceptionsJson();
            if (exceptionsJsonArray.length() > 0) {
                dataJsonObject.put("exceptions", exceptionsJsonArray);
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFPaymentEvent", e.getMessage());
        }

        return dataJsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        HashMap<String, String> resultMap = new HashMap<>();

        resultMap.put("environment", environment);
        resultMap.put("platform", "java");
        resultMap.put("dist", sdkVersion);
        resultMap.put("release", release);
        resultMap.put("source", source);
        resultMap.put("x-request-id", requestId);

        // Unlike toJSON, the array text is always built, and the emptiness check runs on that text
        // rather than on the element count.
        String eventsString = getEventsJson().toString();
        if (!CFTextUtil.isEmpty(eventsString)) {
            resultMap.put("events", eventsString);
        }
        resultMap.put("token", token);
        // Raw text here, whereas toJSON sends it as a nested object.
        resultMap.put("contexts", contexts);
        String exceptionsString = getExceptionsJson().toString();
        if (!CFTextUtil.isEmpty(exceptionsString)) {
            resultMap.put("exceptions", exceptionsString);
        }

        return resultMap;
    }
}
