/*
 * Robolectric tests of the drop checkout started through CFPaymentGatewayService. Each test
 * creates an order on the server and has a plain merchant activity call doPayment. It then builds
 * the checkout activity from the intent that call started and drives its views, dialogs and
 * verification page. Outcomes are read from the merchant callback, which setUp routes into the
 * answers queue, and from the payments and orders the server recorded. Time passes only through
 * idle, await and answer, so every wait is bounded and an event that never comes fails the test.
 */
package com.cashfree.pg.ui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.Payer;
import com.cashfree.pg.PreviousHandler;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.ui.CashfreeCoreNativeVerificationActivity;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CFPaymentGatewayServiceTest {

    private StandInServer server;
    /**
     * Plays the merchant app: doPayment starts the checkout from it, so its next started activity
     * is the checkout intent.
     */
    private Activity merchant;
    /**
     * The current order; tests reassign it to start a second order, and orderId, open and
     * lastPaymentId always read the latest value.
     */
    private JSONObject order;
    /** The merchant's callbacks, as "verify orderId" or "failure code orderId". */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Set by open and null until then; every view lookup in the helpers goes through it.
     */
    private CashfreeNativeCheckoutActivity checkout;

    @Before
    public void setUp() throws Exception {
        PreviousHandler.install();
        server = StandInServer.start();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        // Callbacks are flattened to strings so answer can be compared in one assertEquals; the
        // callback is set on the shared singleton each run, replacing the previous test's.
        CFPaymentGatewayService.getInstance().setCheckoutCallback(new CFCheckoutResponseCallback() {
            @Override public void onPaymentVerify(String orderID) { answers.add("verify " + orderID); }
            @Override public void onPaymentFailure(CFErrorResponse error, String orderID) { answers.add("failure " + error.getCode() + " " + orderID); }
        });
        // The order amount 149.0 is what the checkout later shows as ₹ 149.00.
        order = server.createOrder(149.0, Map.of("customer_phone", "9999999999"));
    }

    /** Runs the main thread for a while, its clock going on as time passes. */
    private static void idle(int millis) throws InterruptedException {
        // Runs millis / 25 steps, each moving the looper clock 25 ms and sleeping 25 ms of real
        // time, so idle(200) runs 8 steps and a value under 25 runs none.
        for (int i = 0; i < millis / 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idle(25), about 10 seconds, then fails if the condition still does
        // not hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) idle(25);
        assertTrue(condition.getAsBoolean());
    }

    /** The merchant's next callback. */
    private String answer() throws InterruptedException {
        // Each round advances the looper 25 ms and then waits up to 25 ms on the queue, so a
        // callback posted during that idle is taken at once; after 400 rounds fail throws, and the
        // null return is never reached.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            String answer = answers.poll(25, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        fail("no callback");
        return null;
    }

    private String orderId() throws Exception {
        return order.getString("order_id");
    }

    /** The merchant app opens the checkout for the order; returns once the checkout is shown. */
    private void open(String orderId) throws Exception {
        open(orderId, null);
    }

    /** The same, with the merchant's choice of modes; null is every mode. */
    private void open(String orderId, CFPaymentComponent modes) throws Exception {
        // The session takes the given order id but always this order's token, which is how the
        // mismatched-id case is built.
        CFSession session = new CFSession.CFSessionBuilder().setOrderId(orderId)
                .setOrderToken(order.getString("order_token")).setEnvironment(CFSession.Environment.SANDBOX).build();
        CFPaymentGatewayService.getInstance().doPayment(merchant, new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder()
                .setSession(session).setCFUIPaymentModes(modes).build());
        // doPayment only starts an intent on the merchant, so the test builds the checkout
        // activity from that intent itself and then lets it settle for 200 ms.
        checkout = Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class, shadowOf(merchant).getNextStartedActivity()).setup().get();
        idle(200);
    }

    private void openAndWaitForSections() throws Exception {
        open(orderId());
        ViewGroup content = checkout.findViewById(R.id.llc_content);
        // Five sections with the loader gone mean the order and every mode have loaded; tests that
        // restrict the modes wait on their own count instead.
        await(() -> content.getChildCount() == 5 && checkout.findViewById(R.id.cf_loader).getVisibility() == View.GONE);
    }

    private void click(int id) {
        View view = checkout.findViewById(id);
        // A click on a control the screen has disabled fails the test with "disabled" instead of
        // passing silently.
        assertTrue("disabled", view.isEnabled());
        view.performClick();
    }

    private void clickOption(int grid, int index) {
        ((ViewGroup) checkout.findViewById(grid)).getChildAt(index).performClick();
    }

    private void type(int id, String text) {
        ((TextView) checkout.findViewById(id)).setText(text);
    }

    /** The payer completes the payment on its page in the verification screen the checkout opened. */
    private void payOnThePage(boolean approve) throws Exception {
        // Polls up to 200 times, idling 25 ms each time, for the checkout to start its
        // verification activity, and fails if that activity is of another class.
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            idle(25);
            intent = shadowOf(checkout).getNextStartedActivity();
        }
        assertEquals(CashfreeCoreNativeVerificationActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CashfreeCoreNativeVerificationActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the first child of the content root; onPageFinished is called directly
        // with the URL Payer.decide returns for the last loaded URL and the approve choice.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Payer.decide(shadowOf(webView).getLastLoadedUrl(), approve));
    }

    /** The latest payment of the order, as the server has it. */
    private String lastPaymentId() {
        // Scans every server payment and keeps the last match in iteration order; null while the
        // order has none, which the awaits use to tell that a payment was created.
        String id = null;
        for (JSONObject payment : server.payments.values()) {
            if (payment.optString("order_id").equals(order.optString("order_id"))) id = payment.optString("cf_payment_id");
        }
        return id;
    }

    @Test
    public void checkoutShowsTheOrdersSections() throws Exception {
        openAndWaitForSections();

        assertEquals("Stand-in Merchant", ((TextView) checkout.findViewById(R.id.tv_merchant_name)).getText().toString());
        assertEquals("\u20B9 149.00", ((TextView) checkout.findViewById(R.id.tv_order_amount)).getText().toString());
    }

    /** UPI collect is off for the merchant and no UPI app is installed: a phone shows no UPI section, nor another in its place. */
    @Test
    public void upiThatCannotBeUsedShowsNoSection() throws Exception {
        // This edits the server's shared merchant data in place, so finally removes the key and
        // later tests see the default again.
        JSONObject settings = server.data.getJSONObject("merchant");
        settings.put("upi_collect", false);
        try {
            open(orderId(), new CFPaymentComponent.CFPaymentComponentBuilder()
                    .add(CFPaymentComponent.CFPaymentModes.UPI).add(CFPaymentComponent.CFPaymentModes.WALLET).build());
            ViewGroup content = checkout.findViewById(R.id.llc_content);
            // Waits for any child rather than five, since only the wallet section should remain.
            await(() -> content.getChildCount() > 0 && checkout.findViewById(R.id.cf_loader).getVisibility() == View.GONE);

            // Exactly one section: UPI is left out and nothing is added in its place.
            assertEquals(1, content.getChildCount());
            assertTrue(checkout.findViewById(R.id.rl_wallet_payment_mode).isShown());
        } finally {
            settings.remove("upi_collect");
        }
    }

    @Test
    public void paidExpiredAndMismatchedOrdersAreAnswered() throws Exception {
        // Three orders in turn. One marked PAID on the server gives verify, and one whose expiry
        // is a second in the past gives order_expired. A session id that differs from the token's
        // order gives order_id_mismatch with the id that was passed.
        order = server.createOrder(10.0, Map.of());
        server.orders.get(orderId()).put("order_status", "PAID");
        open(orderId());
        assertEquals("verify " + orderId(), answer());

        order = server.createOrder(10.0, Map.of("order_expiry_time", String.valueOf(System.currentTimeMillis() - 1000)));
        open(orderId());
        assertEquals("failure order_expired " + orderId(), answer());

        order = server.createOrder(10.0, Map.of());
        open("another_order");
        assertEquals("failure order_id_mismatch another_order", answer());
    }

    @Test
    public void payByCard() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_card_payment_mode);
        type(R.id.tie_card_holder, "Asha Rao");
        // Twelve digits keep the pay button disabled; sixteen enable it and show the card type
        // icon.
        type(R.id.tie_card_number, "4111 1111 1111");
        type(R.id.tie_card_date, "12/30");
        type(R.id.tie_card_cvv, "123");
        assertFalse("a short card number is refused", checkout.findViewById(R.id.btn_card).isEnabled());

        type(R.id.tie_card_number, "4111111111111111");
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.iv_card_type).getVisibility());
        click(R.id.btn_card);
        payOnThePage(true);

        assertEquals("verify " + orderId(), answer());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void payByUPIApp() throws Exception {
        // Registers an activity for upi VIEW intents, so the checkout lists one UPI app at index 0
        // and the UPI section counts among the five.
        ComponentName upiApp = new ComponentName("com.example.upiapp", "com.example.upiapp.PayActivity");
        shadowOf(merchant.getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(merchant.getPackageManager()).addIntentFilterForActivity(upiApp, filter);
        openAndWaitForSections();

        click(R.id.rl_upi_payment_mode);
        clickOption(R.id.gl_cf_upi_apps, 0);
        click(R.id.btn_upi);
        payOnThePage(true);

        assertEquals("verify " + orderId(), answer());
        assertEquals("SUCCESS", server.paymentStatus(lastPaymentId()));
    }

    /** The collect request is approved while the sheet polls; the UPI id is then offered first. */
    @Test
    public void payByUPIIdThenQuickCheckoutOffersItNextTime() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_upi_payment_mode);
        // An id without @ keeps pay disabled; payer@okbank enables it.
        type(R.id.tie_upi_vpa, "payer");
        assertFalse("an invalid UPI id is refused", checkout.findViewById(R.id.btn_upi).isEnabled());
        type(R.id.tie_upi_vpa, "payer@okbank");
        click(R.id.btn_upi);
        // Waits until the server holds a payment and a dialog shows, then approves through that
        // payment's page while the sheet polls.
        await(() -> lastPaymentId() != null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Payer.decide("https://sandbox.cashfree.com/pg/view/pay/" + lastPaymentId(), true);

        assertEquals("verify " + orderId(), answer());

        // A second order and a fresh checkout: the quick checkout dialog opens with the one saved
        // UPI id, and paying from it sends that id.
        order = server.createOrder(99.0, Map.of());
        openAndWaitForSections();
        Dialog quickCheckout = ShadowDialog.getLatestDialog();
        RecyclerView saved = quickCheckout.findViewById(R.id.rv_quick_checkout);
        assertEquals(1, saved.getAdapter().getItemCount());
        quickCheckout.findViewById(R.id.btn_pay).performClick();
        await(() -> lastPaymentId() != null);
        assertTrue(server.payments.get(lastPaymentId()).getJSONObject("payment_method").toString().contains("payer@okbank"));
    }

    /** Two UPI ids saved by earlier payments: the second is tapped, and rows bound again keep that choice. */
    @Test
    public void quickCheckoutPaysWithTheRowTapped() throws Exception {
        // Persistence is initialised and filled before the checkout opens, so the quick checkout
        // dialog lists both saved ids at once.
        CFUIPersistence.initialize(merchant.getApplicationContext());
        QuickCheckout saved = new QuickCheckout();
        for (String vpa : new String[]{"other@okbank", "payer@okbank"}) {
            QuickCheckout.QuickPaymentMode upiId = new QuickCheckout.QuickPaymentMode();
            upiId.setPaymentMode(PaymentMode.UPI_COLLECT);
            upiId.setId(vpa);
            saved.addPaymentMode(upiId);
        }
        CFUIPersistence.getInstance().setQuickCheckoutData(saved);
        openAndWaitForSections();
        Dialog quickCheckout = ShadowDialog.getLatestDialog();
        RecyclerView rows = quickCheckout.findViewById(R.id.rv_quick_checkout);
        rows.getChildAt(1).findViewById(R.id.quick_checkout_app).performClick();
        // the first row is bound again, as when it scrolls back into view
        rows.getAdapter().notifyItemChanged(0);
        idle(100);

        // Rebinding row 0 must not check its radio button after the other row was tapped.
        assertFalse(((CompoundButton) rows.getChildAt(0).findViewById(R.id.rb_quick_checkout)).isChecked());
        quickCheckout.findViewById(R.id.btn_pay).performClick();
        await(() -> lastPaymentId() != null);
        assertTrue(server.payments.get(lastPaymentId()).getJSONObject("payment_method").toString().contains("other@okbank"));
    }

    /** The payer cancels while the sheet shows the approved payment: nothing more is reported. */
    @Test
    public void cancelWhileTheSheetShowsSuccessEndsThere() throws Exception {
        Dialog sheet = collectOnTheSheet(true);
        // The cancel comes only after the success mark is visible, which is the case under test.
        await(() -> sheet.findViewById(R.id.cf_crcl_success).getVisibility() == View.VISIBLE);

        sheet.findViewById(R.id.btn_cancel).performClick();
        // Two seconds of idle after cancel give any pending poll or delayed step time to run; the
        // queue must stay empty and the checkout open.
        idle(2000);

        assertTrue(answers.isEmpty());
        assertFalse(checkout.isFinishing());
    }

    /** A collect request to payer@okbank, decided by the payer while the verification sheet polls; returns the sheet. */
    private Dialog collectOnTheSheet(boolean approve) throws Exception {
        // Shared by the approve and decline sheet tests; the decision is made on the server right
        // after the sheet shows, while its polling is still running.
        openAndWaitForSections();
        click(R.id.rl_upi_payment_mode);
        type(R.id.tie_upi_vpa, "payer@okbank");
        click(R.id.btn_upi);
        await(() -> lastPaymentId() != null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        Payer.decide("https://sandbox.cashfree.com/pg/view/pay/" + lastPaymentId(), approve);
        return sheet;
    }

    @Test
    public void declinedCollectRequestFailsOnTheSheet() throws Exception {
        Dialog sheet = collectOnTheSheet(false);

        // The failure mark shows first and then the sheet closes by itself, leaving the checkout
        // open for another try.
        await(() -> sheet.findViewById(R.id.cf_crcl_failure).getVisibility() == View.VISIBLE);
        await(() -> !sheet.isShowing());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void payByQRCode() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_upi_payment_mode);
        click(R.id.mcv_qr);
        // The QR dialog is told apart from other dialogs by its iv_qr image.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr) != null);
        Payer.decide("https://sandbox.cashfree.com/pg/view/pay/" + lastPaymentId(), true);

        assertEquals("verify " + orderId(), answer());
    }

    @Test
    public void declinedQRPaymentEndsWhenTheDialogTimesOut() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_upi_payment_mode);
        click(R.id.mcv_qr);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr) != null);
        Dialog qr = ShadowDialog.getLatestDialog();
        Payer.decide("https://sandbox.cashfree.com/pg/view/pay/" + lastPaymentId(), false);
        // Half a second after the decline the dialog is still open; only five more minutes of
        // looper time close it, and the checkout stays open.
        idle(500);
        assertTrue(qr.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertFalse(qr.isShowing());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void payByNetBankingThroughShowMore() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_nb_payment_mode);
        click(R.id.tv_show_more_nb);
        Dialog banks = ShadowDialog.getLatestDialog();
        RecyclerView list = banks.findViewById(R.id.nb_rv);
        // The list is measured and laid out by hand because a RecyclerView makes no view holders
        // until it has a size; after this position 0 exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nb_app).performClick();
        banks.findViewById(R.id.btn_pay).performClick();
        payOnThePage(true);

        assertEquals("verify " + orderId(), answer());
        assertEquals("PAID", server.orderStatus(server.orders.get(orderId())));
    }

    @Test
    public void payByWallet() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_wallet_payment_mode);
        clickOption(R.id.gl_cf_wallet_apps, 0);
        // closed and opened again, the section has forgotten the wallet
        click(R.id.rl_wallet_payment_mode);
        click(R.id.rl_wallet_payment_mode);
        type(R.id.tie_wallet_phone, "9999999999");
        // The wallet needs both a chosen wallet and a non-empty phone before its button is
        // enabled.
        assertFalse("no wallet is chosen", checkout.findViewById(R.id.btn_wallet).isEnabled());
        clickOption(R.id.gl_cf_wallet_apps, 0);
        type(R.id.tie_wallet_phone, "");
        assertFalse("an empty phone is refused", checkout.findViewById(R.id.btn_wallet).isEnabled());
        type(R.id.tie_wallet_phone, "9999999999");
        click(R.id.btn_wallet);
        payOnThePage(true);

        assertEquals("verify " + orderId(), answer());
        assertEquals("PAID", server.orderStatus(server.orders.get(orderId())));
    }

    @Test
    public void payLater() throws Exception {
        openAndWaitForSections();
        click(R.id.rl_paylater_payment_mode);
        clickOption(R.id.gl_cf_paylater_apps, 0);
        // closed and opened again, the section has forgotten the provider
        click(R.id.rl_paylater_payment_mode);
        click(R.id.rl_paylater_payment_mode);
        type(R.id.tie_paylater_phone, "9999999999");
        assertFalse("no provider is chosen", checkout.findViewById(R.id.btn_paylater).isEnabled());
        clickOption(R.id.gl_cf_paylater_apps, 0);
        click(R.id.btn_paylater);
        // Declined on the page, yet the merchant still gets verify; the server holds the payment
        // as FAILED.
        payOnThePage(false);

        assertEquals("verify " + orderId(), answer());
        assertEquals("FAILED", server.paymentStatus(lastPaymentId()));
    }

    @Test
    public void backThenExitGivesTheCancelledResult() throws Exception {
        openAndWaitForSections();

        // Back opens an exit confirmation; yes reports action_cancelled and finishes the checkout.
        checkout.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();

        assertEquals("failure action_cancelled " + orderId(), answer());
        assertTrue(checkout.isFinishing());
    }
}
