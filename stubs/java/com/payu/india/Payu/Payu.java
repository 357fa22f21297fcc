/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Payu;

import android.content.Context;

/** Holds the application context the client library works in. */
public class Payu {
    private static Payu instance;
    private final Context context;

    private Payu(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Payu setInstance(Context context) {
        instance = new Payu(context);
        return instance;
    }

    public static Payu getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
