package com.cashfree.pg.core.api.persistence;

import android.content.Context;

import com.cashfree.pg.base.persistence.EncodedPreferences;

/**
 * The payment session's stored state, shared by core and analytics.
 */
public class CFPersistence {

    private final EncodedPreferences encodedPreferences;

    private final String TOKEN = "token";
    private final String USER_ID = "user_id";

    private CFPersistence(Context context) {
        encodedPreferences = new EncodedPreferences(context, "cf_core_session");
    }

    private static CFPersistence INSTANCE;

    /**
     * Returns null until initialize has run.
     */
    public static CFPersistence getInstance() {
        return INSTANCE;
    }

    public static synchronized void initialize(Context context) {
        INSTANCE = new CFPersistence(context);
    }

    public String getToken() {
        return encodedPreferences.getString(TOKEN);
    }

    public void storeToken(String token) {
        encodedPreferences.putString(TOKEN, token);
    }

    /**
     * Returns null until a user id is stored; it is kept across payments.
     */
    public String getUserID() {
        return encodedPreferences.getString(USER_ID);
    }

    public void storeUserID(String userId) {
        encodedPreferences.putString(USER_ID, userId);
    }
}
