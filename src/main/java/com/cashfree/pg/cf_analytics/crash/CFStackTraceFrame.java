/*
 * Models one stack frame (function, module, file name, absolute path, line number and an in-app
 * flag) and serializes it to JSON or to a string map with the same keys. The in-app flag starts
 * false and changes only through setInApp. A negative line number leaves the "lineno" key out of
 * both outputs.
 */
package com.cashfree.pg.cf_analytics.crash;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CFStackTraceFrame implements IConversion {
    private final String function;
    private final String module;
    private final String filename;
    private final String absPath;
    private final int lineno;
    /**
     * Unlike the other fields this one is mutable, so a frame can be marked in-app after
     * construction and before it is serialized.
     */
    private boolean inApp;

    public CFStackTraceFrame(String function, String module, String filename, String absPath, int lineno) {
        this.inApp = false;
        this.function = function;
        this.module = module;
        this.filename = filename;
        this.absPath = absPath;
        this.lineno = lineno;
    }

    public String getFilename() {
        return filename;
    }

    public String getFunction() {
        return function;
    }

    public String getModule() {
        return module;
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("function", function);
            jsonObject.put("module", module);
            jsonObject.put("filename", filename);
            jsonObject.put("abs_path", absPath);

            // Only non-negative numbers are written, e.g. -1 yields no "lineno" key while 0 is
            // still written.
            if (lineno >= 0) {
                jsonObject.put("lineno", lineno);
            }

            jsonObject.put("in_app", inApp);

        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFStackFrame", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();

        map.put("function", function);
        map.put("module", module);
        map.put("filename", filename);
        map.put("abs_path", absPath);

        if (lineno >= 0) {
            map.put("lineno", String.valueOf(lineno));
        }

        map.put("in_app", String.valueOf(inApp));

        return map;
    }
}
