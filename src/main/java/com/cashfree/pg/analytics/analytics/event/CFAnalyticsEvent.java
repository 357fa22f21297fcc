/*
 * Represents one analytics event: its name, when it was created, network type, free memory, order
 * token and free-form extra key/value data. Events are built either live, pulling current values
 * from ContextManager and CFPersistence, or from a stored CFDbEvent. In the stored case,
 * fromCFDbEvent overwrites the live values with the persisted ones. toJSON and toMap flatten the
 * fixed fields and the extra data into a single level, writing the extra keys last.
 */
package com.cashfree.pg.analytics.analytics.event;

import com.cashfree.pg.analytics.ContextManager;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.analytics.database.CFDbEvent;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFAnalyticsEvent implements IConversion {

    /*
     *  This will contain analytics event properties.  These
     *  properties include network type,free ram, order token
     *  and extra data.
     *
     */
    public final String eventName;

    public final SimpleDateFormat simpleDateFormat;
    public String networkType;
    public String orderToken;
    public Map<String, String> extraData;
    public long timeStamp;

    public String freeRam;

    public CFAnalyticsEvent(String eventName, Map<String, String> properties, CFPersistence persistence, ContextManager contextManager) {
        this.eventName = eventName;
        this.simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault());
        this.timeStamp = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        this.freeRam = contextManager.getFreeRam();
        this.networkType = contextManager.getNetworkType();
        this.orderToken = persistence.getToken();
        if (properties != null) {
            // The caller's map is kept by reference, not copied, so later changes to it show up in
            // this event's output.
            extraData = properties;
        } else {
            extraData = new HashMap<>();
        }
    }

    public static CFAnalyticsEvent fromCFDbEvent(CFDbEvent cfDBEvent, CFPersistence persistence, ContextManager contextManager) {
        // The constructor still queries the live context and token, but each captured field is
        // then replaced with its stored value, so a replayed event reports its original state.
        CFAnalyticsEvent cfEvent = new CFAnalyticsEvent(cfDBEvent.getName(), null, persistence, contextManager);
        cfEvent.orderToken = cfDBEvent.getToken();
        cfEvent.networkType = cfDBEvent.getNetworkType();
        cfEvent.timeStamp = cfDBEvent.getTimestamp();
        cfEvent.freeRam = cfDBEvent.getMemoryAvailable();
        cfEvent.extraData = cfEvent.getDataFromJson(cfDBEvent.getExtraParameters());
        return cfEvent;
    }

    /**
     * Parses a flat JSON object into string pairs. On malformed or null input the exception is
     * logged and the pairs read before the failure are returned, possibly none; the map is never
     * null.
     */
    public final Map<String, String> getDataFromJson(String jsonString) {
        Map<String, String> dataMap = new HashMap<>();
        try {
            JSONObject dataJson = new JSONObject(jsonString);
            Iterator<String> iterator = dataJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = dataJson.getString(key);
                dataMap.put(key, value);
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }
        return dataMap;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("name", eventName);
            eventObject.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
            // Converts to seconds with a millisecond fraction, e.g. 1234567 ms becomes 1234.567;
            // the formatted copy above uses the day-month-year pattern in the default locale and
            // time zone.
            eventObject.put("timeStamp", timeStamp / 1000.0);
            // networkType and freeRam are left out, rather than written as null, when they are
            // unknown.
            if (networkType != null) {
                eventObject.put("networkType", networkType);
            }
            if (freeRam != null) {
                eventObject.put("memoryAvailable", freeRam);
            }
            if (extraData != null) {
                // Extra keys are put after the fixed ones, so an extra key such as "name" or
                // "timeStamp" replaces the built-in value; putAll in toMap behaves the same way.
                for (String key : extraData.keySet()) {
                    eventObject.put(key, extraData.get(key));
                }
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }
        return eventObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put("name", eventName);
        propertiesMap.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
        propertiesMap.put("timeStamp", String.valueOf(timeStamp / 1000.0));
        if (networkType != null) {
            propertiesMap.put("networkType", networkType);
        }
        if (freeRam != null) {
            propertiesMap.put("memoryAvailable", freeRam);
        }
        if (extraData != null) {
            propertiesMap.putAll(extraData);
        }
        return propertiesMap;
    }
}
