/*
 * Pays two orders through activities that read their order from SDKPreferencesRepository and not
 * from an intent. For the first order, Robolectric's package manager is given a package and a
 * resolver entry for the UPI pay URI. The pay activity is built, and its for-result intent is
 * inspected. The payment is marked on the server's simulator endpoint with the intent's tr
 * parameter and the activity's token, and an OK result is fed back. For the second, the test
 * activity's intent builds the simulator activity, and the result its Success button sets is
 * handed back. Each stage prints the activity's result code and extras.
 */
package example;

import static com.cashfree.pg.ui.CheckoutRun.post;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.cashfree.pg.R;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.ui.phonepe.CFPhonePayActivity;
import com.cashfree.pg.ui.simulator.CFUPITestActivity;
import com.cashfree.pg.ui.simulator.CFUPITestAppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

/**
 * A merchant app paying one order through PhonePe (Robolectric's package manager stands in for
 * the installed app, whose payer approves) and one through the UPI test simulator's Success button.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePeAndSimulatorExample {

    /**
     * millis sets the number of 20 ms real sleeps and step the looper time each advances; (1000,
     * 500) runs 50 rounds and advances 25 seconds of looper time within about one real second.
     */
    private static void runMainThread(int millis, int step) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(20);
        }
    }

    /**
     * Joins each extra as " key=value". A result intent without extras makes getExtras return
     * null, and the loop throws.
     */
    private static String print(Intent result) {
        StringBuilder fields = new StringBuilder();
        Bundle extras = result.getExtras();
        for (String key : extras.keySet()) {
            fields.append(' ').append(key).append('=').append(extras.get(key));
        }
        return fields.toString();
    }

    /**
     * Creates a new order on the server, stores the app id, order id, amount, token and stage, and
     * archives them against the merchant activity. This must run before each activity is built.
     */
    private static JSONObject storeOrder(StandInServer server, Activity merchant, String stage) throws Exception {
        JSONObject order = server.createOrder(149.0, Collections.emptyMap());
        SDKPreferencesRepository preferences = new SDKPreferencesRepository();
        preferences.storePref("appId", "example_app");
        preferences.storePref("orderId", order.getString("order_id"));
        preferences.storePref("orderAmount", "149.0");
        preferences.storePref("tokenData", order.getString("order_token"));
        preferences.storePref("stage", stage);
        preferences.archive(merchant);
        return order;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();

        // PhonePe (the preprod app, since the stage is TEST) installed on the phone
        PackageInfo phonePe = new PackageInfo();
        phonePe.packageName = "com.phonepe.app.preprod";
        phonePe.versionCode = 94100;
        // The installed package and the resolver entry below are what make the app appear present
        // to the pay activity.
        shadowOf(merchant.getPackageManager()).installPackage(phonePe);
        ResolveInfo upi = new ResolveInfo();
        upi.activityInfo = new ActivityInfo();
        upi.activityInfo.packageName = phonePe.packageName;
        upi.activityInfo.name = phonePe.packageName + ".Pay";
        // Queries for intents whose data is the UPI pay URI now resolve to the installed package's
        // activity.
        shadowOf(merchant.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse("upi://pay")), upi);

        JSONObject order = storeOrder(server, merchant, "TEST");
        // Built with no intent, since its order comes from the preferences stored just before.
        CFPhonePayActivity pay = Robolectric.buildActivity(CFPhonePayActivity.class).setup().get();
        runMainThread(1000, 20);
        // Holds the intent the pay activity started for a result, whose data URI carries the
        // payment parameters.
        ShadowActivity.IntentForResult opened = shadowOf(pay).getNextStartedActivityForResult();
        System.out.println("PhonePe: app " + opened.intent.getPackage() + " opened with " + opened.intent.getData());
        // the payer approves in PhonePe; its payment reaches the server, and PhonePe returns
        post("https://test.cashfree.com/api/v1/sdk/simulator/mark", "status=1&transactionId="
                + opened.intent.getData().getQueryParameter("tr") + "&token=" + pay.orderDetails.get("token"));
        // receiveResult delivers this intent to the pay activity as if the app had returned OK
        // with a txnResult extra.
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("txnResult", "SUCCESS"));
        // 500 ms steps move the looper clock 25 seconds, so delayed main-thread work after the
        // result gets to run.
        runMainThread(1000, 500);
        System.out.println("PhonePe: result " + shadowOf(pay).getResultCode() + print(shadowOf(pay).getResultIntent())
                + "; order status on the server " + order.getString("order_status"));

        order = storeOrder(server, merchant, "TEST");
        // A new order is stored first, so the simulator run does not reuse the first order.
        CFUPITestActivity test = Robolectric.buildActivity(CFUPITestActivity.class).setup().get();
        runMainThread(1000, 20);
        ShadowActivity.IntentForResult simulatorIntent = shadowOf(test).getNextStartedActivityForResult();
        // The simulator is built from the intent the test activity started, so it shows this
        // order's amount and payment mode.
        CFUPITestAppActivity simulator = Robolectric.buildActivity(CFUPITestAppActivity.class, simulatorIntent.intent).setup().get();
        System.out.println("UPI test mode: simulator shows \"" + ((android.widget.TextView) simulator.findViewById(R.id.amount)).getText()
                + "\", \"" + ((android.widget.TextView) simulator.findViewById(R.id.payment_mode)).getText() + "\"; Success pressed");
        simulator.findViewById(R.id.btn_success).performClick();
        runMainThread(1000, 20);
        // Hands the simulator's result code and intent back to the test activity, since
        // Robolectric does not return results between activities on its own.
        shadowOf(test).receiveResult(simulatorIntent.intent, shadowOf(simulator).getResultCode(), shadowOf(simulator).getResultIntent());
        System.out.println("UPI test mode: result " + shadowOf(test).getResultCode() + print(shadowOf(test).getResultIntent())
                + "; order status on the server " + order.getString("order_status"));
    }
}
