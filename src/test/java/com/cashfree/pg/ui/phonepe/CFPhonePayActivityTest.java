package com.cashfree.pg.ui.phonepe;

import static com.cashfree.pg.ui.CheckoutRun.post;
import static com.cashfree.pg.ui.CheckoutRun.result;
import static com.cashfree.pg.ui.CheckoutRun.storeOrder;
import static com.cashfree.pg.ui.CheckoutRun.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;


import com.cashfree.pg.ui.CheckoutRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.StandInServer;

/**
 * The PhonePe screen as a merchant app starts it. Robolectric's package manager stands in for
 * the installed PhonePe app; the payer's decision in it reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CFPhonePayActivityTest {

    /**
     * The package the activity must open at the test stage; installPhonePe registers it under this
     * name.
     */
    private static final String PREPROD = "com.phonepe.app.preprod";
    private StandInServer server;
    private JSONObject order;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        order = CheckoutRun.newOrder(server, 120.0);
    }

    /**
     * The tests use 94100 for an app the activity accepts and 94033 for one it refuses.
     */
    private static void installPhonePe(int versionCode) {
        PackageInfo app = new PackageInfo();
        app.packageName = PREPROD;
        app.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ResolveInfo upi = new ResolveInfo();
        upi.activityInfo = new ActivityInfo();
        upi.activityInfo.packageName = PREPROD;
        upi.activityInfo.name = PREPROD + ".Pay";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse("upi://pay")), upi);
    }

    /** The screen started, the order created on the server and PhonePe opened with its link. */
    private ShadowActivity.IntentForResult openPhonePe(CFPhonePayActivity activity) throws Exception {
        // Peeks so the intent stays queued until the wait ends, then takes it; request code 300
        // and the preprod package are both required.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, opened.requestCode);
        assertEquals(PREPROD, opened.intent.getPackage());
        return opened;
    }

    private static String transaction(Intent opened) {
        // The transaction id travels as the tr query parameter of the link PhonePe was opened
        // with.
        return opened.getData().getQueryParameter("tr");
    }

    @Test
    public void paysInPhonePeAndPollsUntilFinal() throws Exception {
        installPhonePe(94100);
        // a lower-case stage picks the preprod app both for the check and for the launch
        storeOrder(order, "stage", "test");
        CFPhonePayActivity activity = Robolectric.buildActivity(CFPhonePayActivity.class).setup().get();
        ShadowActivity.IntentForResult opened = openPhonePe(activity);

        // PhonePe returns before its payment is settled: the first verify answers PENDING
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("txnResult", "submitted"));
        until(() -> activity.paymentEventLog.toString().contains("VERIFY_TRANSACTION_RETRYING"));
        // Marking the transaction on the server while the activity retries lets a later verify
        // come back final, which ends the retries.
        post("https://test.cashfree.com/api/v1/sdk/simulator/mark", "status=1&transactionId=" + transaction(opened.intent)
                + "&token=" + activity.orderDetails.get("token"));
        until(() -> {
            // Each round moves the looper 2.5 seconds so the activity's retry delays run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            return activity.isFinishing();
        });
        Intent result = result(activity);
        assertEquals("CashFreeResponse", result.getStringExtra("type"));
        assertEquals("SUCCESS", result.getStringExtra("txStatus"));
        assertEquals(order.getString("order_id"), result.getStringExtra("orderId"));
        assertEquals("PAID", order.getString("order_status"));
    }

    @Test
    public void cancelledInPhonePeCancelsTheTransaction() throws Exception {
        installPhonePe(94100);
        storeOrder(order);
        CFPhonePayActivity activity = Robolectric.buildActivity(CFPhonePayActivity.class).setup().get();
        ShadowActivity.IntentForResult opened = openPhonePe(activity);
        String token = activity.orderDetails.get("token");

        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            return activity.isFinishing();
        });
        assertEquals("CANCELLED", result(activity).getStringExtra("txStatus"));
        // The activity sends six verify requests for this transaction before finishing CANCELLED,
        // and a direct verify afterwards also answers CANCELLED.
        assertEquals(6, server.requests().stream().filter(r -> r.path.endsWith("/order/verify")
                && r.body.contains(transaction(opened.intent))).count());
        JSONObject verify = new JSONObject(post("https://test.cashfree.com/api/v1/sdk/order/verify", "transactionId="
                + transaction(opened.intent) + "&token=" + token));
        assertEquals("CANCELLED", verify.getString("txStatus"));
    }

    @Test
    public void missingOrOldPhonePeFails() throws Exception {
        storeOrder(order);
        // With no package installed, the screen finishes FAILED during setup without starting
        // anything.
        CFPhonePayActivity missing = Robolectric.buildActivity(CFPhonePayActivity.class).setup().get();
        assertEquals("FAILED", result(missing).getStringExtra("txStatus"));

        installPhonePe(94033);
        storeOrder(CheckoutRun.newOrder(server, 120.0));
        CFPhonePayActivity old = Robolectric.buildActivity(CFPhonePayActivity.class).setup().get();
        Intent result = result(old);
        assertEquals("FAILED", result.getStringExtra("txStatus"));
        assertEquals("Valid PhonePe app doesn't exist.", result.getStringExtra("txMsg"));
    }
}
