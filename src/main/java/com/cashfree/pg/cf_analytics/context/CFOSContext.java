/*
 * Records the Android release, build ID, kernel version and root status once, at construction, and
 * exposes them as JSON or as a string map under matching keys, with the OS name fixed to "Android"
 * and the type to "os".
 */
package com.cashfree.pg.cf_analytics.context;

import android.os.Build;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.util.RootUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFOSContext implements IConversion {
    private final String version;
    private final String build;
    private final String kernelVersion;
    private final boolean rooted;

    public CFOSContext() {
        version = Build.VERSION.RELEASE;
        build = Build.ID;
        // The JVM property "os.version" carries the kernel version string; getProperty returns
        // null if the property is absent.
        kernelVersion = System.getProperty("os.version");
        rooted = RootUtil.isDeviceRooted();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "Android");
            jsonObject.put("version", version);
            jsonObject.put("build", build);
            jsonObject.put("kernel_version", kernelVersion);
            jsonObject.put("rooted", rooted);
            jsonObject.put("type", "os");
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFOSContext", e.getMessage());
        }

        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("name", "Android");
        map.put("version", version);
        map.put("build", build);
        map.put("kernel_version", kernelVersion);
        // The boolean becomes "true" or "false", so every value in the map is a string.
        map.put("rooted", String.valueOf(rooted));
        map.put("type", "os");

        return map;
    }
}
