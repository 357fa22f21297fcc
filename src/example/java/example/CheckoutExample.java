/*
 * Runs the drop-in checkout end to end under Robolectric. StandInServer creates an order, and a
 * session built from its id and token is handed to doPayment. The activity that doPayment starts
 * is built from its recorded intent. The test then picks net banking, the second bank tile and the
 * pay button, and builds the verification activity the checkout starts. It plays the payer by
 * posting a success form to the page that activity's WebView loaded. Finishing that page by hand
 * lets the library go on, the registered callback prints the outcome, and the server's order
 * status is printed last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.ui.CashfreeCoreNativeVerificationActivity;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentGatewayService;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import standin.StandInServer;

/**
 * A merchant app opens the checkout screen for an order; the payer picks net banking, a bank, and
 * approves on the bank page.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutExample {

    /**
     * Advances the main looper's clock in 25 ms steps and sleeps 25 ms after each, so posted UI
     * work and background threads both progress; 3000 gives 120 steps, and anything under 25 runs
     * none.
     */
    private static void runMainThread(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        JSONObject order = server.createOrder(499.0, Map.of("customer_phone", "9999999999"));
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before doPayment, so the checkout started below already has a callback to report to.
        CFPaymentGatewayService.getInstance().setCheckoutCallback(new CFCheckoutResponseCallback() {
            @Override
            public void onPaymentVerify(String orderID) {
                System.out.println("callback onPaymentVerify(" + orderID + ")");
            }

            @Override
            public void onPaymentFailure(CFErrorResponse error, String orderID) {
                System.out.println("callback onPaymentFailure(" + error.getCode() + ", " + orderID + ")");
            }
        });
        CFSession session = new CFSession.CFSessionBuilder().setOrderId(order.getString("order_id"))
                .setOrderToken(order.getString("order_token")).setEnvironment(CFSession.Environment.SANDBOX).build();
        CFPaymentGatewayService.getInstance().doPayment(app, new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder().setSession(session).build());

        // Robolectric records started activities instead of launching them, so the checkout is
        // built from the intent taken from the merchant activity's shadow.
        CashfreeNativeCheckoutActivity checkout = Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Three seconds of looper and real time for the checkout to load before its merchant name,
        // amount and section count are read.
        runMainThread(3000);
        System.out.println("checkout: " + ((TextView) checkout.findViewById(R.id.tv_merchant_name)).getText()
                + ", " + ((TextView) checkout.findViewById(R.id.tv_order_amount)).getText()
                + ", sections shown: " + ((ViewGroup) checkout.findViewById(R.id.llc_content)).getChildCount());

        checkout.findViewById(R.id.rl_nb_payment_mode).performClick();
        ((ViewGroup) checkout.findViewById(R.id.gl_cf_nb_apps)).getChildAt(1).performClick();
        checkout.findViewById(R.id.btn_nb).performClick();
        runMainThread(1000);
        // The bank page opens in the core verification activity, which is again taken from the
        // started intent and built by hand.
        Intent bankPage = shadowOf(checkout).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(CashfreeCoreNativeVerificationActivity.class, bankPage).setup().get();
        // The WebView is the first child of the content view, and the URL it last loaded is the
        // bank page.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("bank page: " + page);
        // the payer approves on the bank page, and the browser lands on the return page
        HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.getOutputStream().write("result=success".getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the POST and waits; HttpURLConnection follows redirects, so
        // afterwards getURL gives the page the post landed on.
        form.getResponseCode();
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand
        // with the landing URL, as a browser would on arrival.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form.getURL().toString());
        runMainThread(1000);
        // Looks the order up by id in the server's own map and prints the status the server
        // computes for it.
        System.out.println("order status on the server: " + server.orderStatus(server.orders.get(order.getString("order_id"))));
    }
}
