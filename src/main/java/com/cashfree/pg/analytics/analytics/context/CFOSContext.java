/*
 * Records the Android release, build ID, kernel version and root status once at construction. It
 * exposes them as JSON or as a string map, both tagged type "os" with the name fixed to "Android".
 */
package com.cashfree.pg.analytics.analytics.context;

import android.os.Build;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.util.RootUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CFOSContext implements IConversion {
    public final String version;
    public final String build;
    public final String kernelVersion;
    public final boolean rooted;

    public CFOSContext() {
        version = Build.VERSION.RELEASE;
        build = Build.ID;
        // System.getProperty returns null when the property is absent; toJSON then omits
        // kernel_version, because org.json drops null values, while toMap keeps a null entry.
        kernelVersion = System.getProperty("os.version");
        // Root detection runs once here, so its cost is paid per instance and the result is never
        // refreshed.
        rooted = RootUtil.isDeviceRooted();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject osObject = new JSONObject();

        try {
            osObject.put("name", "Android");
            osObject.put("version", version);
            osObject.put("build", build);
            osObject.put("kernel_version", kernelVersion);
            osObject.put("rooted", rooted);
            osObject.put("type", "os");
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFOSContext", e.getMessage());
        }

        return osObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put("name", "Android");
        propertiesMap.put("version", version);
        propertiesMap.put("build", build);
        propertiesMap.put("kernel_version", kernelVersion);
        propertiesMap.put("rooted", String.valueOf(rooted));
        propertiesMap.put("type", "os");
        return propertiesMap;
    }
}
