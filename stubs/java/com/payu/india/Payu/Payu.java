/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Payu;

import android.content.Context;

/** Holds the application context the client library works in. */
public class Payu {
    static Context context;

    public static void setInstance(Context context) {
        Payu.context = context.getApplicationContext();
    }
}
