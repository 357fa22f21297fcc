/*
 * Drives the payment gateway end to end under Robolectric. Each test builds a session for an order
 * created on StandInServer, calls doPayment, plays the payer's part on whatever screen the library
 * opens, and reads the callback the merchant receives. Callbacks land on a shared queue through
 * Merchant, and answer() runs the main looper while polling that queue, so results posted to the
 * main thread get delivered. After a verify callback most tests also read the order's status,
 * which separates "the library stopped waiting" from "the payment went through". setUp must run
 * first: it initializes the service with the activity and registers both callbacks before any
 * payment.
 */
package com.cashfree.pg.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cashfree.pg.Payer;
import com.cashfree.pg.PreviousHandler;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.ui.CFCoreUPIPaymentActivity;
import com.cashfree.pg.core.api.ui.CashfreeCoreNativeVerificationActivity;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFQRUtil;
import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.CFPaymentService;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CFCorePaymentGatewayServiceTest {

    private StandInServer server;
    private Activity activity;
    /**
     * The order made in setUp, as returned by the server. A test may replace it before building a
     * session, as the QR test does; session() and orderId() always read the current one.
     */
    private JSONObject order;
    /** The merchant's callbacks, as "verify orderId", "failure code orderId" or "qr base64". */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Obtained through getInstance(). setUp registers fresh Merchant callbacks on it before each
     * test, so callbacks always write to this test's queue.
     */
    private final CFCorePaymentGatewayService gateway = CFCorePaymentGatewayService.getInstance();

    /**
     * Implements both callback interfaces and turns each call into one line on answers, so a test
     * compares a single string; a failure also carries the error code, for example "failure
     * payment_failed " followed by the order id.
     */
    private final class Merchant implements CFCheckoutResponseCallback, CFQRCallback {
        @Override public void onPaymentVerify(String orderID) { answers.add("verify " + orderID); }
        @Override public void onPaymentFailure(CFErrorResponse error, String orderID) { answers.add("failure " + error.getCode() + " " + orderID); }
        @Override public void onQRFetched(String base64QrPng) { answers.add("qr " + base64QrPng); }
    }

    @Before
    public void setUp() throws Exception {
        PreviousHandler.install();
        server = StandInServer.start();
        // A plain activity brought through setup() hosts the library's screens; started() reads
        // the intents it was asked to launch off its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app starts the library, then registers its callbacks
        CFPaymentService.initialize(activity);
        Merchant merchant = new Merchant();
        gateway.setCheckoutCallback(merchant);
        gateway.setQRCallback(merchant);
        // A fresh order of 149.0 with no extra fields for every test, so a payment in one test
        // never touches another test's order.
        order = server.createOrder(149.0, Map.of());
    }

    /**
     * Builds a session from the current order's id and token. SANDBOX or PRODUCTION decides the
     * route an intent-mode UPI payment takes, as the two UPI intent tests show.
     */
    private CFSession session(CFSession.Environment environment) throws Exception {
        return new CFSession.CFSessionBuilder().setOrderId(order.getString("order_id"))
                .setOrderToken(order.getString("order_token")).setEnvironment(environment).build();
    }

    private String orderId() throws Exception {
        return order.getString("order_id");
    }

    /** The next callback, while the main thread runs what is posted to it. */
    private String answer() throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. Each round first runs posted main-thread
        // work, so a callback the library posts there reaches the queue, then waits briefly on the
        // queue.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = answers.poll(25, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        fail("no callback");
        return null;
    }

    /**
     * Same ten-second budget as answer(). An activity may be started only after work posted back
     * to the main thread, so each round idles the looper, checks the shadow, then sleeps.
     */
    private Intent started(Activity from) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(25);
        }
        fail("no activity started");
        return null;
    }

    /** Pays through the verification screen, as the payer would; returns the merchant's answer. */
    private String payOnThePage(CFPayment payment, boolean success) throws Exception {
        gateway.doPayment(activity, payment);
        Intent verification = started(activity);
        assertEquals(CashfreeCoreNativeVerificationActivity.class.getName(), verification.getComponent().getClassName());
        // Robolectric does not launch a started intent itself, so the test builds the verification
        // activity from that intent and runs setup, which creates its WebView.
        Activity screen = Robolectric.buildActivity(CashfreeCoreNativeVerificationActivity.class, verification).setup().get();
        // The WebView is taken to be the first child of the content view; the cast fails if the
        // screen's layout places anything else there.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        // Payer.decide takes the loaded page and the payer's choice and returns the URL the page
        // ends on; passing that URL to onPageFinished is how the screen learns that the flow is
        // over.
        String returned = Payer.decide(page, success);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, returned);
        // The screen must finish itself on that URL before the merchant's answer is read.
        assertTrue(screen.isFinishing());
        return answer();
    }

    /**
     * Reads order_status with the merchant's own credentials, apart from the library, so a verify
     * callback can be checked against what the server recorded.
     */
    private String orderStatus() throws Exception {
        return new JSONObject(get("https://sandbox.cashfree.com/pg/orders/" + orderId())).getString("order_status");
    }

    /** The merchant backend reads the order. */
    private static String get(String url) throws Exception {
        // A plain HttpsURLConnection sending client id and secret headers; getInputStream throws
        // on an error status, so a failed read fails the test instead of returning an error body.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("x-client-id", "merchant");
        connection.setRequestProperty("x-client-secret", "secret");
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void cardPaymentIsAuthenticatedThenVerified() throws Exception {
        CFCard card = new CFCard.CFCardBuilder().setCardNumber("4111111111111111").setCardHolderName("Asha Rao")
                .setCardExpiryMonth("12").setCardExpiryYear("30").setCVV("123").build();

        // Approving on the page gives a verify callback, and the order is then PAID.
        assertEquals("verify " + orderId(), payOnThePage(new CFCardPayment.CFCardPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCard(card).build(), true));
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void emiCardPaymentIsAuthenticatedThenVerified() throws Exception {
        CFEMICard card = new CFEMICard.CFEMICardBuilder().setCardNumber("4111111111111111").setCardExpiryMonth("01")
                .setCardExpiryYear("29").setCVV("321").setCardBankName("hdfc").setEMITenure(6).build();

        assertEquals("verify " + orderId(), payOnThePage(new CFEMICardPayment.CFEMICardPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfEMICard(card).build(), true));
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void netBankingPaymentFailedOnTheBankPageIsStillVerified() throws Exception {
        CFNetBanking bank = new CFNetBanking.CFNetBankingBuilder().setBankCode(3021).build();

        // Declining on the bank page still yields verify, not failure: the callback only says that
        // the flow ended, and the order stays ACTIVE, so the status must be read to know the
        // outcome.
        assertEquals("verify " + orderId(), payOnThePage(new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfNetBanking(bank).build(), false));
        assertEquals("ACTIVE", orderStatus());
    }

    @Test
    public void walletPaymentIsAuthenticatedThenVerified() throws Exception {
        CFWallet wallet = new CFWallet.CFWalletBuilder().setProvider("paytm").setPhone("9999999999").build();

        assertEquals("verify " + orderId(), payOnThePage(new CFWalletPayment.CFWalletPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfWallet(wallet).build(), true));
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void payLaterPaymentIsAuthenticatedThenVerified() throws Exception {
        CFPayLater payLater = new CFPayLater.CFPayLaterBuilder().setProvider("simpl").setPhone("9999999999").build();

        assertEquals("verify " + orderId(), payOnThePage(new CFPayLaterPayment.CFPayLaterPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfPayLater(payLater).build(), true));
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void upiIntentInSandboxIsApprovedOnTheWebPage() throws Exception {
        // In SANDBOX an intent-mode UPI payment goes through the same web verification screen as
        // the other methods, with no app lookup; the PRODUCTION test below takes the app route.
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.INTENT).setUPIID("com.example.upiapp").build();

        assertEquals("verify " + orderId(), payOnThePage(new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfUPI(upi).build(), true));
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void upiIntentOpensTheChosenAppThenVerifies() throws Exception {
        // Registers an activity in the UPI id's package that answers ACTION_VIEW with the upi
        // scheme in the default category, so the library's package lookup finds it.
        ComponentName upiApp = new ComponentName("com.example.upiapp", "com.example.upiapp.PayActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(upiApp, filter);
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.INTENT).setUPIID("com.example.upiapp").build();

        // PRODUCTION makes the library look for the app instead of loading the web page.
        gateway.doPayment(activity, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.PRODUCTION)).setCfUPI(upi).build());

        Intent launcher = started(activity);
        assertEquals(CFCoreUPIPaymentActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<CFCoreUPIPaymentActivity> controller = Robolectric.buildActivity(CFCoreUPIPaymentActivity.class, launcher).setup();
        // The launcher screen opens the app with startActivityForResult; the intent must target
        // exactly the registered component and carry a upi link.
        ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(upiApp, opened.intent.getComponent());
        Uri link = opened.intent.getData();
        assertEquals("upi", link.getScheme());
        // the payer approves in the app, which returns
        Payer.decide("https://api.cashfree.com/pg/view/pay/" + link.getQueryParameter("tr"), true);
        // Delivering RESULT_OK to the launcher is what makes it report verify.
        shadowOf(controller.get()).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());

        assertEquals("verify " + orderId(), answer());
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void upiIntentWithTheAppMissingFails() throws Exception {
        // No package is registered for this id, so the payment fails with payment_failed and no
        // activity is started.
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.INTENT).setUPIID("com.example.notinstalled").build();

        gateway.doPayment(activity, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.PRODUCTION)).setCfUPI(upi).build());

        assertEquals("failure payment_failed " + orderId(), answer());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upiCollectIsVerifiedWhileThePayerApproves() throws Exception {
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID("payer@okbank").build();

        gateway.doPayment(activity, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfUPI(upi).build());

        // Collect mode answers verify as soon as the request is accepted, before the payer acts.
        assertEquals("verify " + orderId(), answer());
        // Finds the payment id from the first entry of the order's payments list, so the approval
        // goes to the payment the library created; only after it is the order PAID.
        String payment = new JSONArray(get("https://sandbox.cashfree.com/pg/orders/" + orderId() + "/payments")).getJSONObject(0).getString("cf_payment_id");
        Payer.decide("https://sandbox.cashfree.com/pg/view/pay/" + payment, true);
        assertEquals("PAID", orderStatus());
    }

    @Test
    public void anAppWithNoMetaDataStartsTheLibraryAndPays() throws Exception {
        // Clears the app's manifest meta-data and initializes again, showing that initialization
        // and a collect payment work without it; only the checkout callback is set because no QR
        // is asked for.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        CFPaymentService.initialize(activity);
        gateway.setCheckoutCallback(new Merchant());
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID("payer@okbank").build();

        gateway.doPayment(activity, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfUPI(upi).build());

        assertEquals("verify " + orderId(), answer());
    }

    @Test
    public void qrCodeComesToTheQRCallback() throws Exception {
        // A large amount, so the test can check it is written in full in the link; Double.toString
        // would give 1.25E7 for it.
        order = server.createOrder(12_500_000.0, Map.of());
        gateway.doPayment(activity, new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).build());

        String answer = answer();
        // The QR answer is a data URI holding a PNG in base64, and CFQRUtil must be able to turn
        // it into a bitmap.
        assertTrue(answer, answer.startsWith("qr data:image/png;base64,"));
        assertNotNull(CFQRUtil.getBitmapFromBase64Icon(answer.substring("qr ".length())));
        // the payer's UPI app reads the link in it: a large amount is written plainly
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(answer.substring("qr data:image/png;base64,".length()))));
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText();
        // The am parameter must carry the amount with two decimals, with & on both sides so a
        // longer or shorter value would not match.
        assertTrue(link, link.contains("&am=12500000.00&"));
    }

    @Test
    public void mistakesTheServerFindsComeBackAsFailures() throws Exception {
        // Both payments pass the builders and are refused by the server: a UPI id without an @,
        // and bank code 9999. Each error code comes back through onPaymentFailure.
        CFUPI upi = new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID("payer").build();
        gateway.doPayment(activity, new CFUPIPayment.CFUPIPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfUPI(upi).build());
        assertEquals("failure upi_id_invalid " + orderId(), answer());

        CFNetBanking unknownBank = new CFNetBanking.CFNetBankingBuilder().setBankCode(9999).build();
        gateway.doPayment(activity, new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfNetBanking(unknownBank).build());
        assertEquals("failure netbanking_bank_code_invalid " + orderId(), answer());
        // Neither refused payment opened the verification screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buildersRejectMissingValues() throws Exception {
        // Each builder checks its own required fields in build(); a payment builder checks the
        // session before the method object.
        assertRejected("WALLET_CHANNEL_MISSING", () -> new CFWallet.CFWalletBuilder().setPhone("9999999999").build());
        assertRejected("WALLET_PHONE_MISSING", () -> new CFWallet.CFWalletBuilder().setProvider("paytm").build());
        assertRejected("SESSION_OBJECT_MISSING", () -> new CFWalletPayment.CFWalletPaymentBuilder().build());
        assertRejected("WALLET_OBJECT_MISSING", () -> new CFWalletPayment.CFWalletPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).build());
        assertRejected("PAY_LATER_PHONE_MISSING", () -> new CFPayLater.CFPayLaterBuilder().setProvider("simpl").build());
        // A null payment is refused synchronously by doPayment with the same exception type.
        assertRejected("INVALID_PAYMENT_OBJECT", () -> gateway.doPayment(activity, null));
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws CFInvalidArgumentException whose message starts with the
     * code and a colon. Any other exception propagates and fails the test, and a normal return
     * fails with "accepted", which the catch does not swallow because fail throws an
     * AssertionError.
     */
    private static void assertRejected(String error, Call call) throws Exception {
        try {
            call.run();
            fail("accepted");
        } catch (CFInvalidArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(error + ":"));
        }
    }

    @Test
    public void cancelledPaymentGetsNoAnswer() throws Exception {
        CFNetBanking bank = new CFNetBanking.CFNetBankingBuilder().setBankCode(3021).build();

        gateway.doPayment(activity, new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfNetBanking(bank).build());
        // Cancelling right after doPayment must suppress both the callback and the verification
        // screen.
        gateway.cancelPayment();

        // Waits a fixed second and then runs posted work once, so a late callback would have
        // reached the queue before the check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answers.poll());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goingBackFromTheBankPageFailsAsCancelled() throws Exception {
        CFNetBanking bank = new CFNetBanking.CFNetBankingBuilder().setBankCode(3003).build();
        gateway.doPayment(activity, new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session(CFSession.Environment.SANDBOX)).setCfNetBanking(bank).build());
        // Built from the intent the library asked for; pressing back on it must report
        // action_cancelled for this order.
        Activity screen = Robolectric.buildActivity(CashfreeCoreNativeVerificationActivity.class, started(activity)).setup().get();

        screen.onBackPressed();

        assertEquals("failure action_cancelled " + orderId(), answer());
    }
}
