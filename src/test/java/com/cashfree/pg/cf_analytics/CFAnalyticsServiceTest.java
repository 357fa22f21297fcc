/*
 * Robolectric tests of the analytics service's store-then-upload cycle. Events and crashes
 * recorded during a payment are written to local tables, and the next initialisation of the
 * service sends them to the server the test starts and deletes the uploaded rows. setUp installs a
 * fresh PreviousHandler future, starts the server, creates the database file, stores the user id
 * and initialises the service. nextRun repeats that initialisation, and pay records one payment in
 * the same order the library's core does. Each test then checks the rows, the uploaded JSON, or
 * what reached the previous handler.
 */
package com.cashfree.pg.cf_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cashfree.pg.PreviousHandler;
import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CFAnalyticsServiceTest {

    private Application app;
    private StandInServer server;
    private CFAnalyticsService service;

    @Before
    public void setUp() throws Exception {
        // Runs before any capture starts, so PreviousHandler's handler is the default then, and
        // each test waits on a future no earlier test completed.
        PreviousHandler.install();
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // the test reads the tables through a helper of its own: the file is created before the
        // service's helper opens it, so the two do not both create the tables
        rows(CFDatabaseHelper.PAYMENT_TABLE_NAME);
        CFPersistence.initialize(app);
        // The same id is passed to prepareContexts in pay and is checked as the uploaded device
        // id.
        CFPersistence.getInstance().storeUserID("user-1");
        nextRun();
    }

    /** As core does when the app starts the library. */
    private void nextRun() {
        // Initialising again on the same application plays the role of the next app run; the tests
        // expect stored rows to be uploaded after it.
        CFAnalyticsService.initialize(app);
        service = CFAnalyticsService.getInstance();
    }

    /** A payment as core records it: capture starts, the payment event is stored, then user events. */
    private void pay(String token) {
        // The token is stored and capture started before any event is recorded, and the upload is
        // later found by this token.
        CFPersistence.getInstance().storeToken(token);
        service.startCapturing(token);
        // The payment event carries the environment and token the upload is checked against, and
        // contexts built for user-1.
        AnalyticsUtil.addPaymentEvent(new CFPaymentEvent("SANDBOX", token, "release-1", "10", "android", "request-" + token,
                com.cashfree.pg.cf_analytics.util.AnalyticsUtil.prepareContexts(app, "user-1"), System.currentTimeMillis()));
        // One user event; the upload test expects its name and its app field back as the payload's
        // first event.
        service.addEvent("UPI_INTENT_PAYMENT_INITIATED", Map.of("app", "upi-app"));
    }

    private long rows(String table) {
        // A new helper on every call, counting rows through its own readable database.
        return DatabaseUtils.queryNumEntries(new CFDatabaseHelper(app).getReadableDatabase(), table);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, so a condition gets about ten seconds to become
        // true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        // Checked once more after the loop, so a timeout fails the test with an AssertionError.
        assertTrue(condition.getAsBoolean());
    }

    /** An uploaded time, in seconds, is the moment it was taken, to the millisecond. */
    private static void assertWithin(long beforeMillis, double seconds, long afterMillis) {
        // Rounds to the nearest millisecond before comparing: 12.3456 seconds becomes 12346 ms,
        // which must lie between the two clock readings.
        long millis = Math.round(seconds * 1000);
        assertTrue(millis + " not within " + beforeMillis + ".." + afterMillis, millis >= beforeMillis && millis <= afterMillis);
    }

    private JSONObject uploaded(String token) {
        List<JSONObject> logs = server.logs();
        // Returns the first log whose token field matches, or null when none has arrived yet.
        for (JSONObject log : logs) if (token.equals(log.optString("token"))) return log;
        return null;
    }

    @Test
    public void eventsAreStoredThenUploadedByTheNextRun() throws Exception {
        // The two clock readings around pay bracket the moment the user event is recorded.
        long before = System.currentTimeMillis();
        pay("token-a");
        long after = System.currentTimeMillis();
        // The rows are polled for rather than counted at once, since storing is given time to
        // finish.
        await(() -> rows("PAYMENT_EVENT") == 1 && rows("USER_EVENT") == 1);
        // Capture ends before the next run starts.
        service.stopCapturing();

        // This initialisation is what starts the upload.
        nextRun();

        await(() -> uploaded("token-a") != null);
        JSONObject payload = uploaded("token-a");
        assertEquals("SANDBOX", payload.getString("environment"));
        JSONObject event = payload.getJSONArray("events").getJSONObject(0);
        assertEquals("UPI_INTENT_PAYMENT_INITIATED", event.getString("name"));
        assertEquals("upi-app", event.getString("app"));
        assertWithin(before, event.getDouble("timeStamp"), after);
        JSONObject contexts = payload.getJSONObject("contexts");
        // contexts.device.id holds the user id, and contexts.app.app_identifier holds the package
        // name.
        assertEquals("user-1", contexts.getJSONObject("device").getString("id"));
        assertEquals(app.getPackageName(), contexts.getJSONObject("app").getString("app_identifier"));
        // an uploaded payment's rows are deleted
        await(() -> rows("PAYMENT_EVENT") == 0 && rows("USER_EVENT") == 0);
    }

    @Test
    public void failedUploadKeepsTheRows() throws Exception {
        pay("token-c");
        await(() -> rows("PAYMENT_EVENT") == 1);
        // From here on, Robolectric reports no active network, so the next run starts without one.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        nextRun();
        // A second payment in the new run, without a stopCapturing first, adds a second payment
        // row.
        pay("token-d");

        await(() -> rows("PAYMENT_EVENT") == 2);
        // An upload that must not happen cannot be polled for, so the test waits half a second and
        // then counts.
        Thread.sleep(500);
        assertEquals(2, rows("PAYMENT_EVENT"));
        // token-c's rows remain, and no log for it reached the server.
        assertEquals(null, uploaded("token-c"));
    }

    @Test
    public void reportingTurnedOffInTheManifestStoresNothing() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("cashfree_pg_core_reporting_enabled", false);
        // Changes the application's manifest meta-data through Robolectric's package manager
        // shadow, before nextRun, so the new initialisation reads the flag as false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        nextRun();

        pay("token-e");

        // There is nothing to poll for, so the test waits and then expects no row in either table.
        Thread.sleep(500);
        assertEquals(0, rows("PAYMENT_EVENT") + rows("USER_EVENT"));
    }

    @Test
    public void crashIsStoredBeforeItIsHandedOnThenUploaded() throws Exception {
        pay("token-f");
        await(() -> rows("PAYMENT_EVENT") == 1);

        long before = System.currentTimeMillis();
        // Thrown and not caught on a thread of its own, so it reaches the default
        // uncaught-exception handler that capture has put in place.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("payment crashed");
        });
        crashing.start();
        // join returns only after the uncaught-exception handler has run on the dying thread.
        crashing.join();
        long after = System.currentTimeMillis();

        // Waits up to ten seconds for PreviousHandler to receive the crash; get throws
        // TimeoutException otherwise.
        Throwable handedOn = PreviousHandler.handedOn.get(10, TimeUnit.SECONDS);
        assertEquals("payment crashed", handedOn.getMessage());
        // The row is already there once the crash has been handed on, so it was stored before the
        // previous handler ran.
        assertEquals(1, rows("USER_EXCEPTION"));

        service.stopCapturing();
        nextRun();
        await(() -> uploaded("token-f") != null);
        JSONArray exceptions = uploaded("token-f").getJSONArray("exceptions");
        // The uploaded crash has level fatal, a timestamp in seconds inside the bracket, and a
        // culprit in this test class, where it was thrown.
        assertEquals("fatal", exceptions.getJSONObject(0).getString("level"));
        assertWithin(before, exceptions.getJSONObject(0).getDouble("timestamp"), after);
        assertTrue(exceptions.getJSONObject(0).getString("culprit").startsWith("com.cashfree.pg.cf_analytics.CFAnalyticsServiceTest"));
    }

    @Test
    public void crashOutsideTheLibraryIsOnlyHandedOn() throws Exception {
        pay("token-h");
        Throwable outside = new RuntimeException("app crashed");
        outside.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.example.App", "onClick", "App.java", 3)});

        // Calls the current default handler directly on the test thread, with a throwable whose
        // only frame is in a class outside com.cashfree.pg.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), outside);

        // The very same throwable object reaches PreviousHandler.
        assertSame(outside, PreviousHandler.handedOn.get(10, TimeUnit.SECONDS));
        // No exception row is stored for this crash, unlike the one thrown from this test class.
        assertEquals(0, rows("USER_EXCEPTION"));
    }
}
