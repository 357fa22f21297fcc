/*
 * Describes one exception within a logged exception: its type, message value, module, thread ID
 * and stack frames. The output builds a "stacktrace" object that wraps each CFStackTraceFrame's
 * JSON in a "frames" array. It adds a "mechanism" object only when the exception has been marked
 * unhandled through setHandled(false). toJSON and toMap build the same keys, and the map holds the
 * nested objects as JSON text.
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFLoggedExceptionValues implements IConversion {
    private final String type;
    private final String value;
    private final String module;
    private final List<CFStackTraceFrame> stacktraces;
    private final long threadID;
    /**
     * Starts as true in the constructor; it is the only mutable field and changes solely through
     * setHandled.
     */
    private boolean handled;

    public CFLoggedExceptionValues(String type,
                                   String value,
                                   String module,
                                   List<CFStackTraceFrame> stacktraces,
                                   long threadID) {
        this.handled = true;
        this.type = type;
        this.value = value;
        this.module = module;
        this.stacktraces = stacktraces;
        this.threadID = threadID;
    }

    /**
     * The mechanism type is fixed; "handled" reflects the current flag, which is always false when
     * one of the two output methods calls this.
     */
    private JSONObject getMechanismJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "UncaughtExceptionHandler");
            jsonObject.put("handled", handled);
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFExceptionValues", e.getMessage());
        }
        return jsonObject;
    }

    private JSONObject getStackTraceObject() {
        JSONArray frames = new JSONArray();
        // Frames are emitted in list order, each through its own toJSON; an empty list gives
        // {"frames":[]}.
        for (CFStackTraceFrame stackList : stacktraces) {
            frames.put(stackList.toJSON());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("frames", frames);
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFExceptionValues", e.getMessage());
        }
        return jsonObject;
    }

    public List<CFStackTraceFrame> getStacktraces() {
        return stacktraces;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("value", value);
            jsonObject.put("module", module);
            jsonObject.put("stacktrace", getStackTraceObject());
            jsonObject.put("thread_id", threadID);

            // A handled exception, which is the default, carries no mechanism key at all rather
            // than "handled": true.
            if (!handled) {
                jsonObject.put("mechanism", getMechanismJson());
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFExceptionValues", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("value", value);
        map.put("module", module);
        // The map stores the stacktrace as JSON text, e.g. {"frames":[...]}, rebuilt from the
        // frames on each call.
        map.put("stacktrace", getStackTraceObject().toString());
        map.put("thread_id", String.valueOf(threadID));

        if (!handled) {
            map.put("mechanism", getMechanismJson().toString());
        }

        return map;
    }
}
