/*
 * Captures one analytics event and turns it into JSON or a flat string map for upload. An event
 * holds its time, free memory, network type and a string map of extra data. It is built either
 * fresh through the constructor, which reads device state from a Context at that moment, or from a
 * stored database row through fromCFDbEvent, which replaces those readings with the stored ones.
 * extraDataToString and getDataFromJson are the two halves of the round trip through a JSON text
 * column.
 */
package com.cashfree.pg.cf_analytics.event;

import android.content.Context;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.database.CFDbEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFAnalyticsEvent implements IConversion {
    private final String eventName;
    private final SimpleDateFormat simpleDateFormat;
    private Map<String, String> extraData;
    private long timeStamp;
    private String freeRam;
    private String networkType;
    private String orderToken;

    public CFAnalyticsEvent(String eventName, Map<String, String> extraData, String orderToken, Context context) {
        this.eventName = eventName;
        // Uses the device default locale, day first, with milliseconds after a colon; it only
        // feeds the timeStampFormatted output.
        this.simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault());
        // Wall-clock time in milliseconds at construction; fromCFDbEvent overwrites it with the
        // stored value.
        this.timeStamp = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        this.freeRam = ContextUtils.getFreeRam(context);
        this.networkType = ContextUtils.getNetworkType(context);
        this.orderToken = orderToken;

        // A null map becomes an empty one, so extraDataToString and toMap can always iterate it.
        if (extraData != null) {
            this.extraData = extraData;
        } else {
            this.extraData = new HashMap<>();
        }
    }

    /**
     * The constructor still runs and reads the Context. Then the token and every device field are
     * replaced with the row's values, so the result describes when the event was recorded rather
     * than when it was reloaded.
     */
    public static CFAnalyticsEvent fromCFDbEvent(CFDbEvent dbEvent, String orderToken, Context context) {
        CFAnalyticsEvent cfAnalyticsEvent = new CFAnalyticsEvent(dbEvent.getName(), null, orderToken, context);
        cfAnalyticsEvent.orderToken = dbEvent.getToken();
        cfAnalyticsEvent.networkType = dbEvent.getNetworkType();
        cfAnalyticsEvent.timeStamp = dbEvent.getTimestamp();
        cfAnalyticsEvent.freeRam = dbEvent.getMemoryAvailable();
        cfAnalyticsEvent.extraData = cfAnalyticsEvent.getDataFromJson(dbEvent.getExtraParameters());

        return cfAnalyticsEvent;
    }

    /**
     * Parses a flat JSON object into a string map. On any failure, such as malformed text, it logs
     * and returns the entries read before the failure, which may be none.
     */
    private Map<String, String> getDataFromJson(String extraDataJson) {
        Map<String, String> resultMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(extraDataJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                resultMap.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Produces the JSON text that getDataFromJson reads back; a JSONException stops the loop and
     * returns the keys added so far.
     */
    public String extraDataToString() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : extraData.keySet()) { // Loop through the keys.
                jsonObject.put(key, extraData.get(key)); // Put the key/value into the JSONObject.
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }
        return jsonObject.toString();
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    public String getFreeram() {
        return freeRam;
    }

    public String getNetworktype() {
        return networkType;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", eventName);
            jsonObject.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
            // Milliseconds become seconds, so 1500 ms gives 1.5.
            jsonObject.put("timeStamp", timeStamp / 1000.0);

            if (this.networkType != null) {
                jsonObject.put("networkType", this.networkType);
            }
            if (this.freeRam != null) {
                jsonObject.put("memoryAvailable", this.freeRam);
            }
            // Extra keys are written after the fixed ones, so an extra key such as "name" replaces
            // the fixed value.
            if (this.extraData != null) {
                for (String key : this.extraData.keySet()) { // Loop through the keys.
                    jsonObject.put(key, this.extraData.get(key)); // Put the key/value into the JSONObject.
                }
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFEvent", e.getMessage());
        }

        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        HashMap<String, String> event = new HashMap<>();
        event.put("name", eventName);
        event.put("timeStampFormatted", simpleDateFormat.format(timeStamp));
        // Same seconds value as toJSON but as text, for example "1.5" for 1500 ms.
        event.put("timeStamp", String.valueOf(timeStamp / 1000.0));

        if (this.networkType != null) {
            event.put("networkType", this.networkType);
        }
        if (this.freeRam != null) {
            event.put("memoryAvailable", this.freeRam);
        }
        if (this.extraData != null) {
            // putAll runs after the fixed keys, so extra data overrides them, matching toJSON.
            event.putAll(this.extraData);
        }
        return event;
    }
}
