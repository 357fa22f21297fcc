/*
 * Static helpers shared by the tests of the older checkout screens, called in a set order.
 * newOrder clears stored transaction data and creates an order on the server, and storeOrder
 * writes that order and any extra settings into the SDK preferences before a screen is built.
 * until then drives the main looper while the screen works, and result reads what the finished
 * screen returned. post and uploads let a test act on the server directly or count what it
 * received.
 */
package com.cashfree.pg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cashfree.pg.PreviousHandler;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/**
 * The merchant app's and the payer's part in the tests of the older checkout screens.
 */
public final class CheckoutRun {

    private CheckoutRun() {
    }

    /**
     * A fresh start: no order left in the store by an earlier test, and the merchant backend's
     * new order on the server.
     */
    public static JSONObject newOrder(StandInServer server, double amount) throws Exception {
        PreviousHandler.install();
        // Clearing first means a screen built later cannot pick up an order id or token left
        // behind by an earlier test.
        new SDKPreferencesRepository().removeTransactionalData();
        return server.createOrder(amount, Collections.emptyMap());
    }

    /** What a merchant app does before starting a screen: the order and settings stored. */
    public static void storeOrder(JSONObject order, String... settings) {
        SDKPreferencesRepository preferences = new SDKPreferencesRepository();
        // These defaults are written before the settings loop, so passing a key again overrides
        // it: ("stage", "test") replaces TEST with test.
        preferences.storePref("appId", "app_test");
        preferences.storePref("orderId", order.optString("order_id"));
        preferences.storePref("orderAmount", String.valueOf(order.optDouble("order_amount")));
        preferences.storePref("tokenData", order.optString("order_token"));
        preferences.storePref("stage", "TEST");
        // settings is read as alternating key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            preferences.storePref(settings[i], settings[i + 1]);
        }
        preferences.archive(RuntimeEnvironment.getApplication());
    }

    /** Runs the main thread until done holds (server answers arrive on it). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds; the sleep gives replies
        // handled on other threads time to post to the main looper before the next idle.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    public static String post(String url, String form) throws Exception {
        // The cast needs an https URL, and an error status makes getInputStream throw, so the
        // calling test fails rather than reading an error body.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The event-log uploads to this host (the order's stage) that hold this text. */
    public static long uploads(StandInServer server, String host, String text) {
        // Bodies are form-decoded before matching, so text can be given as written rather than in
        // its percent-encoded form.
        return server.requests().stream().filter(r -> r.host.equals(host) && r.path.equals("/api/v1/sdk/logs")
                && URLDecoder.decode(r.body, StandardCharsets.UTF_8).contains(text)).count();
    }

    /** The result a finished screen gives its caller. */
    public static Intent result(Activity activity) {
        // A screen that is still running, or that finished with any code but RESULT_OK, fails here
        // before its intent is returned.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
