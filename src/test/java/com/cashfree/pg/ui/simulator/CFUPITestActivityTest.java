/*
 * Drives the UPI test-mode checkout under Robolectric. Each test stores an order on the
 * StandInServer, starts CFUPITestActivity, and waits until it finishes, shows its app-picker sheet
 * or starts the simulator for a result. It then plays the simulator screen and feeds the
 * simulator's answer back. simulatorOf must run before press, because press builds
 * CFUPITestAppActivity from the intent that simulatorOf captured. The tests read order_status from
 * the JSON object that newOrder returned, so that object shows what the server recorded after a
 * button press.
 */
package com.cashfree.pg.ui.simulator;

import static com.cashfree.pg.ui.CheckoutRun.post;
import static com.cashfree.pg.ui.CheckoutRun.result;
import static com.cashfree.pg.ui.CheckoutRun.storeOrder;
import static com.cashfree.pg.ui.CheckoutRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.cashfree.pg.R;
import com.cashfree.pg.ui.CheckoutRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import standin.StandInServer;

/**
 * The UPI test mode as a merchant app starts it: the order created, an app picked, and the
 * simulator's buttons deciding the transaction on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CFUPITestActivityTest {

    private StandInServer server;
    private JSONObject order;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Every test pays this 75.0 order, which is why press expects the amount text "Amount: INR
        // 75.0".
        order = CheckoutRun.newOrder(server, 75.0);
    }

    /** The order created and the simulator opened; the picker's choice when the sheet shows. */
    private ShadowActivity.IntentForResult simulatorOf(Activity activity, int pick) throws Exception {
        // Waits for whichever way the activity moves on: finishing by itself (as when a named
        // client is missing), starting the simulator directly, or showing the picker sheet.
        until(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null
                || ShadowDialog.getLatestDialog() != null);
        // A negative pick means no sheet is expected; the callers that pass -1 install no UPI app,
        // and the simulator is then started without a choice.
        if (pick >= 0) {
            ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.listViewBtmSheet);
            // With one app installed the sheet has two entries, and pick 1 leads to "Example UPI"
            // being shown on the simulator in installedAppPickedFromTheSheetThenFailure.
            assertEquals(2, apps.getAdapter().getCount());
            apps.performItemClick(null, pick, pick);
        }
        // Taking the intent removes it from the shadow's queue, so each call sees only the next
        // start after the previous one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // This request code identifies the simulator launch; receiveResult later routes the answer
        // back through the same intent.
        assertEquals(101, started.requestCode);
        return started;
    }

    /** The simulator's answer after a button, handed back to the caller. */
    private Intent press(ShadowActivity.IntentForResult started, int button) throws Exception {
        // setup() runs create, start and resume, so the simulator's views exist before they are
        // read.
        CFUPITestAppActivity simulator = Robolectric.buildActivity(CFUPITestAppActivity.class, started.intent).setup().get();
        assertEquals("Amount: INR 75.0", ((TextView) simulator.findViewById(R.id.amount)).getText().toString());
        simulator.findViewById(button).performClick();
        // The click may finish the simulator later than the call returns, so the test polls
        // instead of checking once.
        until(simulator::isFinishing);
        return result(simulator);
    }

    /**
     * Makes Robolectric's package manager resolve a bare UPI pay VIEW intent to one app; only the
     * tests that call this get the picker sheet.
     */
    private static void installUpiApp() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.upiapp";
        app.activityInfo.name = "com.example.upiapp.Pay";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.upiapp";
        // This label is what the simulator later shows as "Payment App: Example UPI".
        app.activityInfo.applicationInfo.nonLocalizedLabel = "Example UPI";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), app);
    }

    @Test
    public void simulatorSuccessMarksTheOrderPaid() throws Exception {
        // Stored with no extra keys and with no UPI app installed, so simulatorOf is told to
        // expect no sheet.
        storeOrder(order);
        CFUPITestActivity activity = Robolectric.buildActivity(CFUPITestActivity.class).setup().get();
        ShadowActivity.IntentForResult started = simulatorOf(activity, -1);
        Intent answer = press(started, R.id.btn_success);
        // "OK" is the simulator's own answer to its caller, separate from the txStatus that the
        // checkout activity reports afterwards.
        assertEquals("OK", answer.getStringExtra("status"));

        // Delivers the simulator's answer to the checkout activity as its activity result, which
        // turns it into the final SUCCESS response.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        Intent result = result(activity);
        assertEquals("SUCCESS", result.getStringExtra("txStatus"));
        assertEquals(order.getString("order_id"), result.getStringExtra("orderId"));
        // The server marked the order paid, which is visible through the same order object.
        assertEquals("PAID", order.getString("order_status"));
    }

    @Test
    public void installedAppPickedFromTheSheetThenFailure() throws Exception {
        installUpiApp();
        // Extra settings follow the order as key/value pairs; here they select the UPI test
        // payment mode.
        storeOrder(order, "testUPIPaymentMode", "upi");
        ActivityController<CFUPITestActivity> controller = Robolectric.buildActivity(CFUPITestActivity.class).setup();
        ShadowActivity.IntentForResult started = simulatorOf(controller.get(), 1);
        // Pausing and stopping the checkout activity matches it going to the background while the
        // simulator is in front; restart below brings it back.
        controller.pause().stop();
        CFUPITestAppActivity simulator = Robolectric.buildActivity(CFUPITestAppActivity.class, started.intent).setup().get();
        assertEquals("Payment App: Example UPI", ((TextView) simulator.findViewById(R.id.payment_mode)).getText().toString());
        simulator.findViewById(R.id.btn_failure).performClick();
        until(simulator::isFinishing);
        Intent answer = result(simulator);
        assertEquals("ERROR", answer.getStringExtra("status"));
        assertEquals("FAILED", answer.getStringExtra("txStatus"));
        // A failed attempt leaves the order ACTIVE, so it can still be paid.
        assertEquals("ACTIVE", order.getString("order_status"));
        // Back from the simulator: the app was chosen, so the sheet stays closed.
        controller.restart();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void namedClientThatIsNotInstalledFails() throws Exception {
        installUpiApp();
        // Names a client package that has no resolve info while another UPI app is installed; the
        // activity finishes without a sheet or simulator, so simulatorOf is not used.
        storeOrder(order, "testUPIPaymentMode", "upi", "upiClientPackage", "com.example.absent");
        CFUPITestActivity activity = Robolectric.buildActivity(CFUPITestActivity.class).setup().get();
        until(activity::isFinishing);
        Intent result = result(activity);
        assertEquals("FAILED", result.getStringExtra("txStatus"));
        // The exact message text is part of what the caller receives and is checked as such.
        assertEquals("Upi client not found", result.getStringExtra("txMsg"));
    }

    @Test
    public void backInTheSimulatorCancels() throws Exception {
        storeOrder(order);
        ActivityController<CFUPITestActivity> controller = Robolectric.buildActivity(CFUPITestActivity.class).setup();
        CFUPITestActivity activity = controller.get();
        ShadowActivity.IntentForResult started = simulatorOf(activity, -1);
        // Read from the activity's orderDetails before pausing; the verify call at the end needs
        // both values.
        String transaction = activity.orderDetails.get("transactionId");
        String token = activity.orderDetails.get("token");
        controller.pause();
        CFUPITestAppActivity simulator = Robolectric.buildActivity(CFUPITestAppActivity.class, started.intent).setup().get();
        simulator.onBackPressed();
        // Back makes the simulator return RESULT_CANCELED with no data, which is exactly what is
        // forwarded next.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(simulator).getResultCode());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The result is delivered before resume, matching the platform's order of onActivityResult
        // before onResume.
        controller.resume();
        until(activity::isFinishing);
        assertEquals("CANCELLED", result(activity).getStringExtra("txStatus"));
        // Asks the server directly with the form-encoded id and token, which shows the cancel was
        // recorded there and not only reported in the result intent.
        JSONObject verify = new JSONObject(post("https://test.cashfree.com/api/v1/sdk/order/verify",
                "transactionId=" + transaction + "&token=" + token));
        assertEquals("CANCELLED", verify.getString("txStatus"));
        // orderId is still present in the result of a cancelled payment.
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("orderId"));
    }
}
