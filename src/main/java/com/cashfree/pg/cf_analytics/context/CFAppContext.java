/*
 * Reads the package name and label eagerly, then the version name and code from PackageManager. If
 * the package lookup fails, version and build stay null and the error is only logged. toMap gives
 * five fixed keys with type "app", and toJSON copies that map, so the two views stay in step.
 */
package com.cashfree.pg.cf_analytics.context;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host app's identity, read once at construction.
 */
public final class CFAppContext implements IConversion {
    private final String identifier;
    private final String name;
    /**
     * Not final because they are set inside the try; both stay null if getPackageInfo throws.
     */
    private String version;
    private String build;

    public CFAppContext(Context context) {
        identifier = context.getPackageName();
        // String.valueOf turns the label's CharSequence into plain text.
        name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(identifier, 0);
            version = packageInfo.versionName;
            // The int version code is stored as text, so 42 becomes "42".
            build = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            CFLoggerService.getInstance().e("CFAppContext", e.getMessage());
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The org.json put removes a key whose value is null, so a missing version or build is
            // left out of the JSON while the map still holds that key with null.
            for (Map.Entry<String, String> entry : toMap().entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("CFAppContext", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        // A new map on every call, so a caller can change it without affecting this object.
        Map<String, String> map = new HashMap<>();
        map.put("app_identifier", identifier);
        map.put("app_name", name);
        map.put("app_version", version);
        map.put("app_build", build);
        map.put("type", "app");
        return map;
    }
}
