/*
 * Lets the checkout page list the UPI apps that can handle a pay link and open the one the payer
 * picks. The page calls through this bridge, which asks the host through CFWebIntentInterface and
 * answers the app list as JSON text.
 */
package com.cashfree.pg.framework.cf_web_view;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The checkout page's "Android" bridge for UPI intent payments: the UPI apps that can pay a link,
 * and opening one of them.
 */
public class CFWebIntentJSInterface {

    /**
     * Implemented by the host: it resolves the apps for a link, gives each one a readable name,
     * and starts the chosen app.
     */
    public interface CFWebIntentInterface {
        List<ResolveInfo> getAppList(String payLink);

        String getAppName(ApplicationInfo applicationInfo);

        void openApp(String appPackage, String upiLink);
    }

    private final CFWebIntentInterface intentInterface;

    public CFWebIntentJSInterface(CFWebIntentInterface intentInterface) {
        this.intentInterface = intentInterface;
    }

    /**
     * The apps as a JSON array of {"appName", "appPackage"}.
     */
    @JavascriptInterface
    public String getAppList(String payLink) throws JSONException {
        JSONArray apps = new JSONArray();
        // An empty list from the host gives "[]".
        for (ResolveInfo info : intentInterface.getAppList(payLink)) {
            // The name comes from the app's ApplicationInfo and the package from the resolving
            // activity, so the page can pass that package back to openApp.
            apps.put(new JSONObject()
                    .put("appName", intentInterface.getAppName(info.activityInfo.applicationInfo))
                    .put("appPackage", info.activityInfo.packageName));
        }
        return apps.toString();
    }

    @JavascriptInterface
    public void openApp(String appPackage, String upiLink) {
        intentInterface.openApp(appPackage, upiLink);
    }
}
