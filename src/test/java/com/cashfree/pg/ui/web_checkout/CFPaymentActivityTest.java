/*
 * Runs the web checkout screen under Robolectric against the StandInServer and plays the page's
 * side by hand. open() starts CFPaymentActivity and waits until it finishes or has loaded HTML
 * into its WebView. The tests then read that HTML, post it themselves and call the JavaScript
 * bridge objects that the activity registered. Work that the activity does on the main thread is
 * flushed by idling the main looper. Effects are checked through the WebView's last evaluated
 * script, fragments looked up by tag, or view visibility. Analytics events are checked by polling
 * the server's uploads, because they arrive asynchronously.
 */
package com.cashfree.pg.ui.web_checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cashfree.pg.R;
import com.cashfree.pg.ui.CheckoutRun;
import com.cashfree.pg.framework.cf_web_view.CFJSInterface;
import com.cashfree.pg.framework.cf_web_view.CFWebIntentJSInterface;
import com.cashfree.pg.framework.cf_web_view.CustIDJsInterface;
import com.cashfree.pg.framework.cf_web_view.SMSJSInterface;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static com.cashfree.pg.ui.CheckoutRun.post;
import static com.cashfree.pg.ui.CheckoutRun.storeOrder;
import static com.cashfree.pg.ui.CheckoutRun.until;
import static com.cashfree.pg.ui.CheckoutRun.uploads;

/**
 * The web checkout as a merchant app starts it: the order stored in the preferences, the screen
 * started for a result. Robolectric's WebView runs no JavaScript, so the page's part (posting the
 * form, its bridge calls) is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class CFPaymentActivityTest {

    private StandInServer server;
    private JSONObject order;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The order amount is 250.0, the same amount that appears in the UPI pay link used later.
        order = CheckoutRun.newOrder(server, 250.0);
    }

    private CFPaymentActivity open() throws Exception {
        CFPaymentActivity activity = Robolectric.buildActivity(CFPaymentActivity.class).setup().get();
        // Stops waiting either when the HTML form has been handed to the WebView or when the
        // activity gave up early, so a rejected order doesn't run into the timeout.
        until(() -> activity.isFinishing() || shadowOf(activity.webViewMain).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    /**
     * Every result from this screen must carry the same type extra; checking it here spares each
     * test from repeating it.
     */
    private static Intent result(Activity activity) {
        Intent result = CheckoutRun.result(activity);
        assertEquals("CashFreeResponse", result.getStringExtra("type"));
        return result;
    }

    @Test
    public void paysThroughTheFormAndThePageBridges() throws Exception {
        storeOrder(order);
        CFPaymentActivity activity = open();
        ShadowWebView web = shadowOf(activity.webViewMain);
        assertTrue(activity.webViewMain.isTemplateAvailable());

        // The WebView's part: post the form it was given to its action; the checkout page comes back.
        String form = web.getLastLoadDataWithBaseURL().data;
        // Pulls the form's action out of the HTML; the pattern depends on attributes being
        // double-quoted.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        assertTrue(action.find());
        assertEquals("https://test.cashfree.com/checkout/post/submit", action.group(1));
        StringBuilder fields = new StringBuilder();
        // Each input becomes one name=value pair with the value URL-encoded, in page order; the
        // body keeps a trailing &.
        Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
        Map<String, String> posted = new LinkedHashMap<>();
        while (input.find()) {
            posted.put(input.group(1), input.group(2));
            fields.append(input.group(1)).append('=').append(Uri.encode(input.group(2))).append('&');
        }
        // The form reports the SDK's version under appVersion.
        assertEquals("1.7.28", posted.get("appVersion"));
        // tokenData carries the order token, which ties the posted form to this order.
        assertEquals(order.getString("order_token"), posted.get("tokenData"));
        // The returned page is kept, because its pay payload is read at the end of the test.
        String page = post(action.group(1), fields.toString());

        // The page turns the cancel button off while a bank page is open: back does nothing.
        CFJSInterface payment = (CFJSInterface) web.getJavascriptInterface("PaymentJSInterface");
        // With the cancel button off, back opens no confirmation dialog, which the next assertion
        // shows.
        payment.enableDisableCancelButton(false);
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The button is turned back on so that later steps run with normal back handling.
        payment.enableDisableCancelButton(true);

        // A bank page asks for a 6-digit OTP: the dialog opens, Play services hands over the SMS.
        ((SMSJSInterface) web.getJavascriptInterface("SMSBridge")).showOTPUI(6, 6);
        // Advancing the looper by 150 ms lets the OTP fragment's posted work run before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("OtpFragment"));
        // Builds the broadcast that Play services' SMS Retriever sends: a success status and a
        // consent intent, which the activity launches to get the user's approval.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
        // Delivers the broadcast by hand to every receiver that is registered for the SMS action.
        for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)) {
                registered.broadcastReceiver.onReceive(activity, sms);
            }
        }
        // The consent intent that the activity started for a result after the broadcast.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The approved consent returns the SMS text; the activity extracts the code 482913, passes
        // it to the page's handleOTP and removes the OTP fragment.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "OTP 482913 for your payment"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("handleOTP(\"482913\")", web.getLastEvaluatedJavascript());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OtpFragment"));

        // A net banking login page: the customer id typed and remembered on login...
        CustIDJsInterface netBanking = (CustIDJsInterface) web.getJavascriptInterface("NBBridge");
        // Before the page asks for the customer id UI there is none: its calls change nothing.
        netBanking.onCustIDValueChange("CUST41");
        netBanking.loginTriggered();
        netBanking.showCustIdUI("Customer ID");
        shadowOf(Looper.getMainLooper()).idle();
        // The visible bottom layout is the customer id UI, which now exists, so the typed value is
        // tracked from here on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_layout).getVisibility());
        // Only this value, typed after the UI appeared, is what loginTriggered remembers.
        netBanking.onCustIDValueChange("CUST42");
        netBanking.loginTriggered();
        // The label that was given to showCustIdUI is passed back to the page's loginTriggered.
        assertEquals(" loginTriggered(\"Customer ID\");", web.getLastEvaluatedJavascript());
        // The page calls its bridges on the WebView's own thread.
        CompletableFuture.runAsync(((SMSJSInterface) web.getJavascriptInterface("SMSBridge"))::hideActionUI).get();
        // hideActionUI ran on another thread, so its UI changes happen only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CustomerIDFragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());
        // ...is offered on the next login page and filled in.
        netBanking.showCustIdUI("Customer ID");
        shadowOf(Looper.getMainLooper()).idle();
        // The saved id is offered because CUST42 was remembered at the earlier login.
        TextView saved = activity.findViewById(R.id.saved_cust_id);
        assertEquals(View.VISIBLE, saved.getVisibility());
        saved.performClick();
        // Fills the page with the remembered CUST42 and the current label; CUST41, typed before
        // the UI existed, was never stored.
        assertEquals(" handleCustId(\"CUST42\", \"Customer ID\");", web.getLastEvaluatedJavascript());

        // UPI intent: the page lists the installed UPI apps and opens one; on return it verifies.
        ResolveInfo upiApp = new ResolveInfo();
        upiApp.activityInfo = new ActivityInfo();
        upiApp.activityInfo.packageName = "com.example.upiapp";
        upiApp.activityInfo.name = "com.example.upiapp.PayActivity";
        upiApp.activityInfo.applicationInfo = new ApplicationInfo();
        upiApp.activityInfo.applicationInfo.packageName = "com.example.upiapp";
        upiApp.activityInfo.applicationInfo.nonLocalizedLabel = "Example UPI";
        String payLink = "upi://pay?pa=merchant@standin&am=250.0";
        // Registered for the exact pay link that the page passes, so getAppList and openApp
        // resolve this app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(payLink)), upiApp);
        CFWebIntentJSInterface android = (CFWebIntentJSInterface) web.getJavascriptInterface("Android");
        // getAppList returns a JSON array string, with appName taken from the app's label.
        JSONArray apps = new JSONArray(android.getAppList(payLink));
        assertEquals("Example UPI", apps.getJSONObject(0).getString("appName"));
        android.openApp("com.example.upiapp", payLink);
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.upiapp.PayActivity", opened.getComponent().getClassName());
        // Returning from the UPI app with RESULT_OK and no data makes the activity ask the page to
        // verify, instead of deciding the outcome itself.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals("window.showVerifyUI()", web.getLastEvaluatedJavascript());

        // The payer pays on the page; the page hands the result to the app.
        Matcher pay = Pattern.compile("data-pay=\"([^\"]+success)\"").matcher(page);
        assertTrue(pay.find());
        // The page hands the gateway's response to onResponse, which ends the screen with the
        // result read next.
        payment.onResponse(post("https://test.cashfree.com/checkout/post/pay", pay.group(1)));
        Intent result = result(activity);
        assertEquals("SUCCESS", result.getStringExtra("txStatus"));
        assertEquals(order.getString("order_id"), result.getStringExtra("orderId"));
        assertFalse(result.getStringExtra("referenceId").isEmpty());
        assertEquals("PAID", order.getString("order_status"));
        // The SUCCESS event is uploaded in the background, so it is polled for.
        until(() -> uploads(server, "test.cashfree.com", "\"SUCCESS\"") > 0);
    }

    @Test
    public void sameOrderAgainGivesPending() throws Exception {
        // With confirmOnExit false, back cancels at once with no dialog.
        storeOrder(order, "confirmOnExit", "false");
        CFPaymentActivity first = open();
        first.onBackPressed();
        assertEquals("CANCELLED", result(first).getStringExtra("txStatus"));

        // Starting a new screen for the same order again makes it finish at once as PENDING,
        // without loading a page, and report ACTIVITY_RESTART_ERROR; for that reason open() is not
        // used.
        storeOrder(order);
        CFPaymentActivity again = Robolectric.buildActivity(CFPaymentActivity.class).setup().get();
        Intent result = result(again);
        assertEquals("PENDING", result.getStringExtra("txStatus"));
        assertTrue(result.getStringExtra("txMsg").startsWith("internal-sdk-error"));
        until(() -> uploads(server, "test.cashfree.com", "ACTIVITY_RESTART_ERROR") > 0);
    }

    @Test
    public void backAsksBeforeCancelling() throws Exception {
        storeOrder(order);
        CFPaymentActivity activity = open();
        activity.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog and keeps the checkout running.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The positive button confirms the exit, and the screen ends as CANCELLED and reports
        // NAV_BACK_EXIT.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = result(activity);
        assertEquals("CANCELLED", result.getStringExtra("txStatus"));
        assertEquals(order.getString("order_id"), result.getStringExtra("orderId"));
        until(() -> uploads(server, "test.cashfree.com", "NAV_BACK_EXIT") > 0);
    }

    @Test
    public void emptyOrderDetailsGivePending() throws Exception {
        // No storeOrder call here, so the screen starts with no order details and ends without
        // loading.
        CFPaymentActivity activity = Robolectric.buildActivity(CFPaymentActivity.class).setup().get();
        Intent result = result(activity);
        assertEquals("PENDING", result.getStringExtra("txStatus"));
        assertNull(result.getStringExtra("orderId"));
        // This event is counted on a different host from the one that the other tests poll.
        until(() -> uploads(server, "www.cashfree.com", "ORDER_DETAILS_EMPTY_ERROR") > 0);
    }
}
