/*
 * Pays two orders through the core gateway service, each created by call acting as the merchant's
 * backend. Net banking opens the verification activity; the test posts a success form to its
 * WebView's page and finishes that page by hand. UPI collect starts no screen, so the test reads
 * the order's payment from the API and posts success to its view page, as the payer's app would.
 * After each payment the merchant's own GET of the order prints its status, separately from what
 * the callback printed.
 */
package example;

import static example.GatewayMerchant.runMainThread;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.ui.CashfreeCoreNativeVerificationActivity;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/**
 * A merchant app paying two orders through the core entry: one by net banking (the payer approves
 * on the bank page), one by UPI collect (the payer approves in their UPI app).
 */
@RunWith(RobolectricTestRunner.class)
public class CorePaymentExample {

    /**
     * Base of the merchant API; orders, order payments, order lookup and the view page are all
     * appended to it.
     */
    private static final String API = "https://sandbox.cashfree.com/pg/";

    /** The merchant backend's calls to the payment server. */
    private static String call(String method, String url, String body) throws Exception {
        // Sends one request with the merchant's client id and secret headers and returns the
        // response body as text.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("x-client-id", "merchant");
        connection.setRequestProperty("x-client-secret", "secret");
        // A body starting with { is sent as JSON and anything else as form data.
        connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        // With an empty body no output stream is opened, which keeps GET requests as GET, since
        // setDoOutput would turn them into POST.
        if (!body.isEmpty()) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException on an error status, so a failed call ends the run
        // instead of returning the error body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        CFCorePaymentGatewayService gateway = CFCorePaymentGatewayService.getInstance();
        // Set once on the singleton, so the same callback reports both orders.
        gateway.setCheckoutCallback(new CFCheckoutResponseCallback() {
            @Override
            public void onPaymentVerify(String orderID) {
                System.out.println("callback onPaymentVerify(" + orderID + ")");
            }

            @Override
            public void onPaymentFailure(CFErrorResponse error, String orderID) {
                System.out.println("callback onPaymentFailure(" + error.getCode() + ": " + error.getMessage() + ", " + orderID + ")");
            }
        });

        for (String mode : new String[]{"net banking", "UPI collect"}) {
            // Each pass creates a new order of 250, so the two payments never share an order.
            JSONObject order = new JSONObject(call("POST", API + "orders", "{\"order_amount\": 250}"));
            String orderId = order.getString("order_id");
            System.out.println(mode + ": order " + orderId + " created");
            CFSession session = new CFSession.CFSessionBuilder().setOrderId(orderId)
                    .setOrderToken(order.getString("order_token")).setEnvironment(CFSession.Environment.SANDBOX).build();
            if (mode.equals("net banking")) {
                // The net banking payment carries this order's session and names its bank by code.
                gateway.doPayment(app, new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session)
                        .setCfNetBanking(new CFNetBanking.CFNetBankingBuilder().setBankCode(3021).build()).build());
                runMainThread(1000);
                // The verification activity is taken from the intent the merchant activity started
                // and built by hand.
                Intent bankPage = shadowOf(app).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(CashfreeCoreNativeVerificationActivity.class, bankPage).setup().get();
                // The first child of the content view is the WebView, and the URL it last loaded
                // is the bank page.
                WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                String page = shadowOf(webView).getLastLoadedUrl();
                System.out.println(mode + ": bank page " + page);
                // the payer approves on the bank page, and the browser lands on the return page
                HttpsURLConnection form = (HttpsURLConnection) new URL(page).openConnection();
                form.setRequestMethod("POST");
                form.setDoOutput(true);
                form.getOutputStream().write("result=success".getBytes(StandardCharsets.UTF_8));
                form.getResponseCode();
                // HttpsURLConnection follows redirects, so getURL gives the page the post landed
                // on; that page is reported to the WebView's client as finished.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, form.getURL().toString());
            } else {
                // Collect mode sends the request to the payer's UPI id and starts no screen here.
                gateway.doPayment(app, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session)
                        .setCfUPI(new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID("payer@okbank").build()).build());
                runMainThread(1000);
                // the payer approves the collect request in their UPI app
                String payment = new JSONArray(call("GET", API + "orders/" + orderId + "/payments", "")).getJSONObject(0).getString("cf_payment_id");
                // Posting success to the payment's view page is what approves the collect request
                // on the server.
                call("POST", API + "view/pay/" + payment, "result=success");
            }
            // Half a second for the library to learn the result and call the callback before the
            // merchant checks.
            runMainThread(500);
            // The merchant checks the order's status with its own GET instead of trusting the
            // callback.
            System.out.println(mode + ": merchant verifies, order status " + new JSONObject(call("GET", API + "orders/" + orderId, "")).getString("order_status"));
        }
    }
}
