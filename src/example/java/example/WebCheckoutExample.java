/*
 * Drives the web checkout under Robolectric the way a merchant app would. For each of two
 * outcomes, it has the server create an order, archives the order's keys in SDK preferences,
 * starts CFPaymentActivity for a result and reads the form that the activity loads into its
 * WebView. For "pay" it posts that form and the page's pay choice itself, then hands the answer to
 * the page bridge. For "back" it presses back and confirms the dialog. Each pass ends by giving
 * the checkout's result code and intent back to the merchant and printing the order's status. A
 * last run starts the checkout without storing a new order and counts the event log uploads.
 */
package example;

import static com.cashfree.pg.ui.CheckoutRun.post;
import static example.GatewayMerchant.runMainThread;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.framework.cf_web_view.CFJSInterface;
import com.cashfree.pg.ui.web_checkout.CFPaymentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * A merchant app starting the web checkout for two orders: the first paid on the checkout page,
 * the second left with back (confirmed); then once with no order stored. The page's part, which a browser engine would run, is
 * played here: posting the form and calling the page's bridge with its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCheckoutExample {

    /** The merchant's screen: prints what the checkout answers. */
    public static class MerchantActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every extra of the returned intent is printed as " key=value", so whatever the
            // checkout answers shows up without the code knowing its key names.
            Bundle extras = data.getExtras();
            StringBuilder fields = new StringBuilder();
            for (String key : extras.keySet()) {
                fields.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println("merchant onActivityResult(" + requestCode + ", " + resultCode + "):" + fields);
        }
    }

    @Test
    public void run() throws Exception {
        // Started once before the loop: both passes create their orders on it, and the final count
        // reads its request log.
        StandInServer server = StandInServer.start();
        // setup() takes the merchant through create, start and resume, so it can start activities
        // for a result.
        MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        // The outcome picks the branch below; both passes share the same merchant and server.
        for (String outcome : new String[]{"pay", "back"}) {
            // the merchant backend creates the order; the app stores it and starts the checkout
            JSONObject order = server.createOrder(499.0, java.util.Collections.emptyMap());
            SDKPreferencesRepository preferences = new SDKPreferencesRepository();
            preferences.storePref("appId", "example_app");
            preferences.storePref("orderId", order.getString("order_id"));
            preferences.storePref("orderAmount", "499.0");
            preferences.storePref("tokenData", order.getString("order_token"));
            preferences.storePref("stage", "TEST");
            // Archived before startActivityForResult, so the keys are in place when the checkout
            // activity is built from the started intent.
            preferences.archive(merchant);
            // Robolectric only records this start; request code 9 is the code the merchant
            // receives later through receiveResult.
            merchant.startActivityForResult(new Intent(merchant, CFPaymentActivity.class), 9);
            // Building the checkout from the recorded intent gives it exactly what the merchant
            // sent.
            Intent started = shadowOf(merchant).getNextStartedActivityForResult().intent;
            CFPaymentActivity checkout = Robolectric.buildActivity(CFPaymentActivity.class, started).setup().get();
            // Lets queued main-thread work run so the form has been loaded before the WebView is
            // read.
            runMainThread(1000);
            ShadowWebView web = shadowOf(checkout.webViewMain);
            // No browser engine runs here, so the shadow's last loadDataWithBaseURL data is the
            // form HTML, and it is parsed as text.
            String form = web.getLastLoadDataWithBaseURL().data;
            System.out.println(outcome + ": form loaded in the WebView: " + form);
            if (outcome.equals("pay")) {
                // The first action="..." attribute in the form is the URL the fields are posted
                // to.
                Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
                action.find();
                StringBuilder fields = new StringBuilder();
                // Each name="..." value="..." pair becomes a URL-encoded field: name="x" value="a
                // b" gives "x=a+b&", and the trailing '&' is kept.
                Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
                while (input.find()) {
                    fields.append(input.group(1)).append('=').append(java.net.URLEncoder.encode(input.group(2), "UTF-8")).append('&');
                }
                String page = post(action.group(1), fields.toString());
                // The regex has no DOTALL and is greedy, so it only shortens a script that sits on
                // one line, from its first <script> to its last </script>.
                System.out.println(outcome + ": checkout page " + page.replaceAll("<script>.*</script>", "<script>...</script>"));
                // Takes the first data-pay value ending in "success"; that value is posted as the
                // body of the pay request.
                Matcher pay = Pattern.compile("data-pay=\"([^\"]+success)\"").matcher(page);
                pay.find();
                String answer = post("https://test.cashfree.com/checkout/post/pay", pay.group(1));
                System.out.println(outcome + ": the page hands its answer to PaymentJSInterface: " + answer);
                ((CFJSInterface) web.getJavascriptInterface("PaymentJSInterface")).onResponse(answer);
            } else {
                // Back on the checkout raises a confirmation dialog instead of finishing at once;
                // the shadow records it as the latest dialog.
                checkout.onBackPressed();
                AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println(outcome + ": dialog \"" + shadowOf(confirm).getTitle() + "\", the payer answers Yes");
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Gives the click's follow-up work time to finish before the result is read.
                runMainThread(100);
            }
            // Robolectric does not deliver results by itself; this passes the checkout's code and
            // intent to the merchant's onActivityResult.
            shadowOf(merchant).receiveResult(started, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
            runMainThread(500);
            // order_status is read from the JSON that createOrder returned, after the checkout has
            // finished.
            System.out.println(outcome + ": order status on the server " + order.getString("order_status"));
        }
        // a merchant app that starts the checkout without storing an order
        merchant.startActivityForResult(new Intent(merchant, CFPaymentActivity.class), 9);
        Intent started = shadowOf(merchant).getNextStartedActivityForResult().intent;
        // The result is read straight after setup, with no main-thread run in between.
        CFPaymentActivity checkout = Robolectric.buildActivity(CFPaymentActivity.class, started).setup().get();
        System.out.println("no order stored:");
        shadowOf(merchant).receiveResult(started, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        runMainThread(500);
        // Counts log uploads over all three runs; the last one is read at index uploads-1, so 3
        // uploads read index 2.
        long uploads = server.requests().stream().filter(r -> r.path.equals("/api/v1/sdk/logs")).count();
        System.out.println("event logs uploaded: " + uploads + ", last: " + server.webCheckout.eventLogs().get((int) uploads - 1));
    }
}
