/*
 * Holds one logged exception record (level, culprit, millisecond timestamp and the exception
 * values as pre-serialized JSON array text) and converts it to JSON or to a string map. The token
 * is stored and readable through its getter but is written to neither output.
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.CFTextUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFLoggedException implements IConversion {

    private final String token;
    private final String cfLoggedExceptionValues;
    private final String level;
    private final String culprit;
    private final long timestamp;

    public CFLoggedException(String token, String cfLoggedExceptionValues, String level, String culprit, long timestamp) {
        this.token = token;
        this.cfLoggedExceptionValues = cfLoggedExceptionValues;
        this.level = level;
        this.culprit = culprit;
        this.timestamp = timestamp;
    }

    public String getCfLoggedExceptionValues() {
        return cfLoggedExceptionValues;
    }

    public String getCulprit() {
        return culprit;
    }

    public String getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("level", level);
            jsonObject.put("culprit", culprit);
            // Milliseconds are divided into seconds, e.g. 1500 gives 1.5.
            jsonObject.put("timestamp", timestamp / 1000.0);

            // Values are parsed back into a JSONArray only when non-empty; text that is not a JSON
            // array throws here, and the result then keeps level, culprit and timestamp but has no
            // "values" key.
            if (!CFTextUtil.isEmpty(cfLoggedExceptionValues)) {
                jsonObject.put("values", new JSONArray(cfLoggedExceptionValues));
            }

        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFLoggedException", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("level", level);
        map.put("culprit", culprit);
        map.put("timestamp", String.valueOf(timestamp / 1000.0));
        // The map keeps the raw values text unparsed, so it may be null or empty in cases where
        // toJSON would leave the key out.
        map.put("values", cfLoggedExceptionValues);

        return map;
    }
}
