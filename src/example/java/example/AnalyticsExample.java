/*
 * Drives the analytics library across two simulated app runs against StandInServer. Each pass of
 * the loop initialises the analytics service again, stores the order token, starts capturing,
 * records one payment event and one user event, and then stops capturing. A separate database
 * handle counts the rows the library has stored. The server's log count is printed at the start of
 * each run and all logs are printed at the end, so first-run events appear as uploaded only after
 * the second run has initialised the library.
 */
package example;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.database.CFDatabaseHelper;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.core.api.persistence.CFPersistence;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInServer;

/**
 * Analytics as core drives it, over two runs of the app: a run's payment and user events are
 * stored in SQLite, and uploaded to the logging host when the next run starts the library.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // A separate handle on the helper's database, used only to count rows in the PAYMENT_EVENT
        // and USER_EVENT tables after each run.
        SQLiteDatabase db = new CFDatabaseHelper(app).getReadableDatabase();
        CFPersistence.initialize(app);
        CFPersistence.getInstance().storeUserID("user-1");

        for (String token : new String[]{"order-token-1", "order-token-2"}) {
            // Initialising again at the top of each pass stands for a fresh app launch, which is
            // when events from the previous pass are expected to leave.
            CFAnalyticsService.initialize(app);
            CFAnalyticsService service = CFAnalyticsService.getInstance();
            // Waits a second before the server's log count is read, so work started by initialize
            // has time to reach the server.
            Thread.sleep(1000);
            System.out.println("run of " + token + ": uploaded so far " + server.logs().size());
            // The same token goes into persistence, into startCapturing and into the payment
            // event, so all of this run's events share it.
            CFPersistence.getInstance().storeToken(token);
            service.startCapturing(token);
            AnalyticsUtil.addPaymentEvent(new CFPaymentEvent("SANDBOX", token, "release-1", "10", "android", "request-1",
                    com.cashfree.pg.cf_analytics.util.AnalyticsUtil.prepareContexts(app, "user-1"), System.currentTimeMillis()));
            service.addEvent("UPI_INTENT_PAYMENT_INITIATED", Map.of("app", "upi-app"));
            // Gives the two added events a second to be written before the tables are counted.
            Thread.sleep(1000);
            System.out.println(token + ": stored payment events " + DatabaseUtils.queryNumEntries(db, "PAYMENT_EVENT")
                    + ", user events " + DatabaseUtils.queryNumEntries(db, "USER_EVENT"));
            // Ends this run's capture before the next pass initialises the service again.
            service.stopCapturing();
        }
        // Each uploaded log is a JSON object carrying the run's token and an events array.
        for (JSONObject log : server.logs()) {
            System.out.println("uploaded for " + log.getString("token") + ": " + log.getJSONArray("events"));
        }
    }
}
