/*
 * Keeps the current payment's token, ids, environment, mode, URL and status in encoded preferences
 * under the store name "cf_core_session", plus a theme held only in memory. initialize must run
 * before getInstance returns anything but null. Calling it again replaces the instance: the
 * preferences are reopened under the same name, but the in-memory theme is lost.
 * clearTransactionalData ends a payment by dropping every stored key except the user id.
 */
package com.cashfree.pg.core.api.persistence;

import android.content.Context;

import com.cashfree.pg.base.persistence.EncodedPreferences;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;

/**
 * The payment session's stored state, shared by core and analytics.
 */
public class CFPersistence {

    private final EncodedPreferences encodedPreferences;

    /**
     * These strings are the stored keys; renaming one leaves values written under the old key
     * unreadable through this class.
     */
    private final String TOKEN = "token";
    private final String USER_ID = "user_id";
    private final String REQUEST_ID = "request_id";
    private final String ENVIRONMENT = "environment";
    private final String ORDER_ID = "order_id";
    private final String PAYMENT_MODE = "payment_mode";
    private final String URL = "url";
    private final String STATUS = "status";

    /**
     * The checkout screens' theme, for the screens core opens; kept for the process only.
     */
    private CFTheme theme;

    private CFPersistence(Context context) {
        encodedPreferences = new EncodedPreferences(context, "cf_core_session");
    }

    /**
     * Assigned only by initialize, so it stays null until that runs.
     */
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

    /**
     * Forgets the current payment; the user id stays.
     */
    public void clearTransactionalData() {
        // The theme and the user id are left alone, so the same user id carries into the next
        // payment.
        encodedPreferences.clearKeys(new String[]{TOKEN, REQUEST_ID, ENVIRONMENT, ORDER_ID, PAYMENT_MODE, URL, STATUS});
    }

    public String getRequestId() {
        return encodedPreferences.getString(REQUEST_ID);
    }

    public void storeRequestId(String requestId) {
        encodedPreferences.putString(REQUEST_ID, requestId);
    }

    public void storeEnvironment(CFSession.Environment environment) {
        // Stored as the constant's name; a null environment throws NullPointerException at the
        // name call.
        encodedPreferences.putString(ENVIRONMENT, environment.name());
    }

    public String getOrderId() {
        return encodedPreferences.getString(ORDER_ID);
    }

    public void storeOrderId(String orderId) {
        encodedPreferences.putString(ORDER_ID, orderId);
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        // Kept as the constant's name, such as "UPI_INTENT".
        encodedPreferences.putString(PAYMENT_MODE, paymentMode.name());
    }

    /**
     * The page or link where the payer completes the current payment.
     */
    public String getURL() {
        return encodedPreferences.getString(URL);
    }

    public void storeURL(String url) {
        encodedPreferences.putString(URL, url);
    }

    /**
     * PENDING until the payment's outcome is known.
     */
    public TxnState getStatus() {
        String status = encodedPreferences.getString(STATUS);
        // A stored name is mapped back with valueOf, which is exact and case-sensitive. Names
        // written by setStatus round-trip: for example, "SUCCESS" gives TxnState.SUCCESS.
        return status == null ? TxnState.PENDING : TxnState.valueOf(status);
    }

    public void setStatus(TxnState status) {
        encodedPreferences.putString(STATUS, status.name());
    }

    public CFTheme getTheme() {
        return theme;
    }

    public void setTheme(CFTheme theme) {
        // Not written to preferences, so it must be set again after the process restarts or
        // initialize runs again.
        this.theme = theme;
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
