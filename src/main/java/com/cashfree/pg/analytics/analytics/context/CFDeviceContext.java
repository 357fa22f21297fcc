/*
 * Captures a snapshot of device hardware, display, locale and platform details and renders it as
 * either a JSON object or a flat string map for analytics payloads. Every value is read once in
 * the constructor from Build, the system Resources and the default TimeZone, then kept in final
 * fields. A later rotation or locale change therefore shows up only in a new instance. toJSON and
 * toMap emit the same keys, both tagged with type "device", and both use getArchArray for the ABI
 * list.
 */
package com.cashfree.pg.analytics.analytics.context;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.IConversion;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CFDeviceContext implements IConversion {

    public final String name;
    public final String family;
    public final String model;
    public final String modelID;
    public final String orientation;
    public final String manufacturer;
    public final String brand;
    public final float screenDensity;
    public final int screenDPI;
    public final int screenHeightPixels;
    public final int screenWidthPixels;
    public final String userID;
    public final String timezone;
    public final String[] archs;
    public final String language;
    public final String locale;

    public CFDeviceContext(String userID) {
        name = Build.MODEL;
        // Takes the text before the first space of the model, e.g. "Pixel 7" gives "Pixel"; a
        // model with no space yields the whole name.
        family = name.split(" ")[0];
        model = name;
        modelID = Build.ID;
        // Reads the system-wide configuration rather than an activity's, and any orientation value
        // other than portrait, including undefined, is recorded as "landscape".
        orientation = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        // Density is a scale factor such as 2.75, while densityDpi is dots per inch such as 440;
        // the height and width are raw pixel counts.
        screenDensity = Resources.getSystem().getDisplayMetrics().density;
        screenDPI = Resources.getSystem().getDisplayMetrics().densityDpi;
        screenHeightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        screenWidthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        this.userID = userID;
        timezone = TimeZone.getDefault().getID();
        // SUPPORTED_ABIS exists only from API 21, so older devices report an empty list, which
        // becomes an empty JSON array in both serializers.
        archs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS : new String[]{};
        // The language is the language code alone (e.g. "en"), while locale also carries the
        // region (e.g. "en_US").
        language = Resources.getSystem().getConfiguration().locale.getLanguage();
        locale = Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * Copies the ABI strings into a new JSONArray in the device's preference order; both toJSON
     * and toMap build on it.
     */
    public final JSONArray getArchArray() {

        JSONArray jsonArray = new JSONArray();

        for (String arch : archs) {
            jsonArray.put(arch);
        }

        return jsonArray;
    }

    @Override
    public JSONObject toJSON() {

        JSONObject contextObject = new JSONObject();

        // Any failure while putting values is logged and the object built so far is returned, so
        // callers may get a partial context rather than an exception.
        try {
            contextObject.put("name", name);
            contextObject.put("family", family);
            contextObject.put("model", model);
            contextObject.put("model_id", modelID);
            contextObject.put("orientation", orientation);
            contextObject.put("manufacturer", manufacturer);
            contextObject.put("brand", brand);
            contextObject.put("screen_density", screenDensity);
            contextObject.put("screen_dpi", screenDPI);
            contextObject.put("screen_height_pixels", screenHeightPixels);
            contextObject.put("screen_width_pixels", screenWidthPixels);
            // The user ID passed to the constructor goes out under the key "id"; a null userID
            // leaves the key out, because org.json drops null values on put.
            contextObject.put("id", userID);
            contextObject.put("timezone", timezone);
            contextObject.put("archs", getArchArray());
            contextObject.put("language", language);
            contextObject.put("locale", locale);
            contextObject.put("type", "device");
        } catch (Exception e) {
            CFLoggerService.getInstance().e("CFDeviceContext", e.getMessage());
        }

        return contextObject;
    }

    @Override
    public Map<String, String> toMap() {
        // Uses the same keys as toJSON but every value is text: numbers go through String.valueOf
        // (density 2.75 becomes "2.75") and archs become JSON array text such as ["arm64-v8a"].
        // Null strings stay as null entries rather than being left out.
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put("name", name);
        propertiesMap.put("family", family);
        propertiesMap.put("model", model);
        propertiesMap.put("model_id", modelID);
        propertiesMap.put("orientation", orientation);
        propertiesMap.put("manufacturer", manufacturer);
        propertiesMap.put("brand", brand);
        propertiesMap.put("screen_density", String.valueOf(screenDensity));
        propertiesMap.put("screen_dpi", String.valueOf(screenDPI));
        propertiesMap.put("screen_height_pixels", String.valueOf(screenHeightPixels));
        propertiesMap.put("screen_width_pixels", String.valueOf(screenWidthPixels));
        propertiesMap.put("id", userID);
        propertiesMap.put("timezone", timezone);
        propertiesMap.put("archs", getArchArray().toString());
        propertiesMap.put("language", language);
        propertiesMap.put("locale", locale);
        propertiesMap.put("type", "device");
        return propertiesMap;
    }

}
