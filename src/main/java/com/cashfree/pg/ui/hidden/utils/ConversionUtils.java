/*
 * Converts a CFDropCheckoutPayment to and from a JSON string, used by CFUIPersistence to store the
 * checkout payment. getJsonString writes a session object, a payment_modes array of enum names, a
 * ui_config object of colours and a platform field. getCFNativeCheckoutPayment reads the same keys
 * back through the session, theme, component and payment builders. Enum values travel by name, so
 * renaming a CFSession.Environment or CFPaymentModes constant makes previously stored strings
 * unreadable.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversionUtils {
    /**
     * Any missing key, wrong type, unknown enum name or builder exception is logged and gives
     * null, so callers must handle a null payment.
     */
    public static CFDropCheckoutPayment getCFNativeCheckoutPayment(String jsonObj) {
        try {
            JSONObject ipmJson = new JSONObject(jsonObj);

            JSONObject sessionjson = ipmJson.getJSONObject("session");
            CFSession session = new CFSession.CFSessionBuilder()
                    .setOrderToken(sessionjson.getString("token"))
                    .setEnvironment(CFSession.Environment.valueOf(sessionjson.getString("environment")))
                    .setOrderId(sessionjson.getString("orderId"))
                    .build();

            JSONObject ui_config = ipmJson.getJSONObject("ui_config");
            CFTheme theme = new CFTheme.CFThemeBuilder()
                    .setPrimaryTextColor(ui_config.getString("primaryTextColor"))
                    .setSecondaryTextColor(ui_config.getString("secondaryTextColor"))
                    .setBackgroundColor(ui_config.getString("backgroundColor"))
                    .setNavigationBarBackgroundColor(ui_config.getString("navigationBarBackgroundColor"))
                    .setNavigationBarTextColor(ui_config.getString("navigationBarTextColor"))
                    .setPrimaryTextColor(ui_config.getString("primaryTextColor"))
                    .setButtonBackgroundColor(ui_config.getString("buttonBackgroundColor"))
                    .setButtonTextColor(ui_config.getString("buttonTextColor"))
                    .build();

            JSONArray modeArray = ipmJson.getJSONArray("payment_modes");
            CFPaymentComponent.CFPaymentComponentBuilder componentBuilder = new CFPaymentComponent.CFPaymentComponentBuilder();
            // Modes are added in array order, which is the order getEnabledPaymentModes produced
            // when writing.
            for (int idx = 0; idx < modeArray.length(); idx++) {
                componentBuilder.add(CFPaymentComponent.CFPaymentModes.valueOf(modeArray.getString(idx)));
            }
            // Platform is optional: an absent key gives null rather than an error, and it is
            // applied through setPlatform after the builder runs.
            String platform = ipmJson.optString("platform", null);
            CFDropCheckoutPayment cfDropCheckoutPayment = new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder()
                    .setSession(session)
                    .setCFUIPaymentModes(componentBuilder.build())
                    .setCFNativeCheckoutUITheme(theme)
                    .build();
            cfDropCheckoutPayment.setPlatform(platform);
            return cfDropCheckoutPayment;
        } catch (Exception e) {
            CFLoggerService.getInstance().e("ConversionUtils", e.getMessage());
        }

        return null;
    }

    /**
     * Writes the keys that getCFNativeCheckoutPayment reads. On a JSONException the object built
     * so far is still returned, and any key it lacks makes that reader return null.
     */
    public static String getJsonString(CFDropCheckoutPayment cfDropCheckoutPayment) {
        JSONObject jsonObject = new JSONObject();
        JSONObject sessionObj = new JSONObject();
        JSONArray modeArray = new JSONArray();
        JSONObject uiconfig = new JSONObject();

        try {
            // The session and its environment must be non-null, or a NullPointerException escapes,
            // since only JSONException is caught.
            sessionObj.put("orderId", cfDropCheckoutPayment.getCfSession().getOrderId());
            sessionObj.put("environment", cfDropCheckoutPayment.getCfSession().getCFEnvironment().name());
            sessionObj.put("token", cfDropCheckoutPayment.getCfSession().getToken());
            jsonObject.putOpt("session", sessionObj);

            for (CFPaymentComponent.CFPaymentModes cfPaymentModes : cfDropCheckoutPayment.getCfuiPaymentModes().getEnabledPaymentModes()) {
                modeArray.put(cfPaymentModes.name());
            }

            jsonObject.put("payment_modes", modeArray);

            uiconfig.put("primaryTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getPrimaryTextColor());
            uiconfig.put("secondaryTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getSecondaryTextColor());
            uiconfig.put("backgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getBackgroundColor());
            uiconfig.put("navigationBarBackgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getNavigationBarBackgroundColor());
            uiconfig.put("navigationBarTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getNavigationBarTextColor());
            uiconfig.put("buttonBackgroundColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getButtonBackgroundColor());
            uiconfig.put("buttonTextColor", cfDropCheckoutPayment.getCFNativeCheckoutUIConfiguration().getButtonTextColor());
            jsonObject.put("ui_config", uiconfig);


            // With org.json, put with a null value removes the key, so a null platform is simply
            // absent and reads back as null.
            jsonObject.put("platform", cfDropCheckoutPayment.getPlatform());
        } catch (JSONException e) {
            CFLoggerService.getInstance().e("ConversionUtils", e.getMessage());
        }

        return jsonObject.toString();
    }
}
