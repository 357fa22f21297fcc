/*
 * Captures a snapshot of the device's hardware, display, locale and time zone once, in the
 * constructor, and renders it either as a JSON object or as a flat string map under the same keys.
 * Every field is read from Build, the system Resources and the default TimeZone when the object is
 * built, so later changes such as a rotation show up only in a new instance. The caller supplies
 * only the user ID, which is emitted under the key "id". Both outputs tag the record with type
 * "device".
 */
package com.cashfree.pg.cf_analytics.context;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CFDeviceContext implements IConversion {
    private final String name;
    private final String family;
    private final String model;
    private final String modelID;
    private final String orientation;
    private final String manufacturer;
    private final String brand;
    private final float screenDensity;
    private final int screenDPI;
    private final int screenHeightPixels;
    private final int screenWidthPixels;
    private final String userID;
    private final String timezone;
    private final String[] archs;
    private final String language;
    private final String locale;

    public CFDeviceContext(String userID) {
        name = Build.MODEL;
        // The family is the first space-separated word of the model, e.g. "Pixel 7 Pro" gives
        // "Pixel"; a model without spaces is used whole.
        family = Build.MODEL.split(" ")[0];
        model = Build.MODEL;
        modelID = Build.ID;
        // Any orientation other than portrait, including an undefined one, is recorded as
        // "landscape".
        orientation = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                "portrait" : "landscape";
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        screenDensity = Resources.getSystem().getDisplayMetrics().density;
        screenDPI = Resources.getSystem().getDisplayMetrics().densityDpi;
        screenHeightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
        screenWidthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        timezone = TimeZone.getDefault().getID();
        this.userID = userID;
        // getArchs depends only on Build, not on other fields, so its place in this sequence of
        // assignments does not matter.
        archs = getArchs();
        language = Resources.getSystem().getConfiguration().locale.getLanguage();
        locale = Resources.getSystem().getConfiguration().locale.toString();
    }

    /**
     * Copies the ABI list into a JSONArray in the same order as Build reports it; an empty list
     * gives [].
     */
    private JSONArray getArchArray() {
        JSONArray jsonArray = new JSONArray();

        for (String arch : archs) {
            jsonArray.put(arch);
        }

        return jsonArray;
    }

    /**
     * Build.SUPPORTED_ABIS exists only from Lollipop (API 21); older devices get an empty array,
     * so "archs" is then [].
     */
    private String[] getArchs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }

        return new String[0];
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("family", family);
            jsonObject.put("model", model);
            jsonObject.put("model_id", modelID);
            jsonObject.put("orientation", orientation);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("brand", brand);
            jsonObject.put("screen_density", screenDensity);
            jsonObject.put("screen_dpi", screenDPI);
            jsonObject.put("screen_height_pixels", screenHeightPixels);
            jsonObject.put("screen_width_pixels", screenWidthPixels);
            jsonObject.put("id", userID);
            jsonObject.put("timezone", timezone);
            jsonObject.put("archs", getArchArray());
            jsonObject.put("language", language);
            jsonObject.put("locale", locale);
            jsonObject.put("type", "device");
        } catch (Exception e) {
            CFLoggerService.getInstance().e("CFDeviceContext", e.getMessage());
        }

        return jsonObject;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("family", family);
        map.put("model", model);
        map.put("model_id", modelID);
        map.put("orientation", orientation);
        map.put("manufacturer", manufacturer);
        map.put("brand", brand);
        // Numbers become their decimal strings, e.g. a density of 2.75f becomes "2.75".
        map.put("screen_density", String.valueOf(screenDensity));
        map.put("screen_dpi", String.valueOf(screenDPI));
        map.put("screen_height_pixels", String.valueOf(screenHeightPixels));
        map.put("screen_width_pixels", String.valueOf(screenWidthPixels));
        map.put("id", userID);
        map.put("timezone", timezone);
        // The ABI list is stored as its JSON text, e.g. ["arm64-v8a","armeabi-v7a"], so map
        // consumers get one string for this key.
        map.put("archs", getArchArray().toString());
        map.put("language", language);
        map.put("locale", locale);
        map.put("type", "device");

        return map;
    }
}
