/*
 * Drives the checkout screens under Robolectric the way a payer would. CheckoutPro.open is called
 * from a merchant Activity, and the Intent it starts is built into a CheckoutActivity. The helpers
 * then search the view tree, looking in an open AlertDialog sheet before the screen, for buttons
 * by text prefix, fields by hint and texts by exact match. When checkout starts a payment page,
 * that Intent is built as a CustomBrowser.PaymentActivity and Merchant.payerDecides settles the
 * transaction. The listener appends each outcome to results, and result() waits for the first one.
 */
package com.payu.ui;

import static com.payu.checkoutpro.Merchant.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.checkoutpro.Merchant;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import com.payu.custombrowser.CustomBrowser;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;
import com.payu.ui.view.activities.CheckoutActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/** The merchant opens the checkout screens and pays, as a payer would use them. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutScreensTest {
    private Activity merchantApp;
    private CheckoutActivity checkout;
    /**
     * Filled by the listener callbacks in arrival order. Each test reads the first entry, and the
     * back-button test clears the list between its two checkouts.
     */
    private final List<String> results = new ArrayList<>();

    /** The merchant app's listener: hashes with its salt, records the result. */
    private final PayUCheckoutProListener listener = new PayUCheckoutProListener() {
        public void generateHash(HashMap<String, String> map, PayUHashGenerationListener hashListener) {
            try {
                HashMap<String, String> hash = new HashMap<>();
                // The hash is keyed by the hashName the SDK sends and is SHA-512 of hashString
                // followed by the salt. Exceptions become AssertionErrors so they fail the test.
                hash.put(map.get("hashName"), Merchant.sha512(map.get("hashString") + Merchant.SALT));
                hashListener.onHashGenerated(hash);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // Success and failure arrive as a Map, and only its payuResponse entry is recorded.
        public void onPaymentSuccess(Object response) { results.add("success " + ((Map<?, ?>) response).get("payuResponse")); }
        public void onPaymentFailure(Object response) { results.add("failure " + ((Map<?, ?>) response).get("payuResponse")); }
        public void onPaymentCancel(boolean isTxnInitiated) { results.add("cancel " + isTxnInitiated); }
        public void onError(ErrorResponse errorResponse) { results.add("error " + errorResponse.errorMessage); }
        public void setWebViewProperties(android.webkit.WebView webView, Object bank) {}
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        merchantApp = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void open(String txnId, PayUCheckoutProConfig config) throws Exception {
        open(Merchant.params(txnId), config);
    }

    private void open(PayUPaymentParams params, PayUCheckoutProConfig config) throws Exception {
        // Every checkout in this class opens with the same userCredential.
        params.userCredential = "screens_user";
        CheckoutPro.open(merchantApp, params, config, listener);
        // CheckoutPro.open only starts an Intent, so the activity is built from that Intent here.
        Intent intent = shadowOf(merchantApp).getNextStartedActivity();
        checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        // Waiting for the Net Banking button makes open return only once the options have been
        // drawn.
        button("Net Banking");
    }

    /** The button whose text starts so, on the screen or in the open sheet, once it shows. */
    private Button button(String text) throws Exception {
        return await(() -> {
            // The main looper is idled on every poll so that posted UI work runs between searches.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
            // An open sheet is searched first because it covers the screen, and the screen is
            // searched only when the sheet has no match.
            Button found = sheet != null && sheet.isShowing() ? find(sheet.getWindow().getDecorView(), text) : null;
            return found != null ? found : find(checkout.getWindow().getDecorView(), text);
        });
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(text) && view.isShown()) return (Button) view;
        if (view instanceof ViewGroup) {
            // Children are searched last to first, so the view drawn on top wins. Because matching
            // is by prefix, "Pay" also matches "Pay with HDFC Visa", and this order decides which
            // one is found.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) throws Exception {
        button(text).performClick();
    }

    private void type(String hint, String text) throws Exception {
        EditText field = await(() -> findField(checkout.getWindow().getDecorView(), hint));
        field.setText(text);
    }

    private static EditText findField(View view, String hint) {
        // String.valueOf turns a null hint into "null", so a field without a hint never matches a
        // real hint.
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).equals(hint) && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The payment page opens; the payer pays or declines on the bank page. */
    private ActivityController<CustomBrowser.PaymentActivity> paymentPage(String txnId, String decision) throws Exception {
        // The payment page is the next activity started by checkout, not by the merchant app.
        Intent page = await(() -> shadowOf(checkout).getNextStartedActivity());
        ActivityController<CustomBrowser.PaymentActivity> controller = Robolectric.buildActivity(CustomBrowser.PaymentActivity.class, page).setup();
        // With no decision the page is returned unsettled, so the caller can act on it, for
        // example by pressing back.
        if (decision == null) return controller;
        Merchant.payerDecides(txnId, decision.equals("success"));
        return controller;
    }

    private String result() throws Exception {
        // Waits until at least one outcome is recorded, then returns the first.
        return await(() -> results.isEmpty() ? null : results.get(0));
    }

    @Test
    public void showsTheOptionsAndPaysWithANewCard() throws Exception {
        // a subscription merchant: the card is paid for a monthly mandate
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        config.setMerchantName("Stand-in Shop");
        // Merchant.mandate builds params for a monthly mandate rather than plain params.
        open(Merchant.mandate("txn_ui_card"), config);
        assertTrue(shows("Pay Stand-in Shop"));
        assertTrue(shows("₹100.00"));
        assertNotNull(button("HDFC Visa"));
        assertNotNull(button("UPI"));
        assertNotNull(button("EMI"));
        click("Cards");
        click("Add a new card");
        // a CVV too short, found once the card's BIN is known; then a bad expiry
        type("CVV", "1");
        type("Card number", "4111 1111 1111 1112");
        await(() -> shows("Please enter a valid CVV") ? true : null);
        // Month 13 is not a valid month.
        type("Expiry (MM/YY)", "13/30");
        assertTrue(shows("Please enter a valid expiry date"));
        type("Expiry (MM/YY)", "12/30");
        type("CVV", "123");
        assertFalse(shows("Please enter a valid expiry date") || shows("Please enter a valid CVV"));
        // a number that fails the Luhn check keeps the pay button off
        Thread.sleep(500);
        assertFalse(button("Pay").isEnabled());
        // 4111111111111111 passes the Luhn check, whereas the same number ending in 2 fails it.
        type("Card number", "4111 1111 1111 1111");
        await(() -> {
            Button pay = find(checkout.getWindow().getDecorView(), "Pay");
            return pay != null && pay.isEnabled() ? true : null;
        });
        click("Pay");
        paymentPage("txn_ui_card", "success");
        // The success result carries the gateway's JSON, starting with mihpayid.
        assertTrue(result().startsWith("success {\"mihpayid\""));
        assertTrue(results.get(0).contains("\"mode\":\"CC\""));
        // Checkout finishes itself after reporting success.
        await(() -> checkout.isFinishing());
    }

    private boolean shows(String text) {
        return shows(checkout.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Text must match exactly, unlike buttons, which match by prefix.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void verifiesAUpiIdThenPays() throws Exception {
        open("txn_ui_upi", new PayUCheckoutProConfig());
        click("UPI");
        // "as@x" is rejected for its form alone, and the message appears before any answer from
        // the gateway.
        type("UPI ID", "as@x");
        click("Verify");
        await(() -> shows("Please enter a valid UPI ID") ? true : null);
        // well-formed, but no UPI id the gateway knows: its reason is shown
        type("UPI ID", "meera.s@unknownbank");
        click("Verify");
        await(() -> shows("Invalid VPA meera.s@unknownbank") ? true : null);
        type("UPI ID", "asha@upi");
        click("Verify");
        await(() -> {
            Button pay = find(checkout.getWindow().getDecorView(), "Pay");
            return pay != null && pay.isEnabled() ? true : null;
        });
        click("Pay");
        paymentPage("txn_ui_upi", "success");
        assertTrue(result().contains("\"mode\":\"UPI\""));
    }

    @Test
    public void listsSavedCardsAndDeletesOne() throws Exception {
        open("txn_ui_saved", new PayUCheckoutProConfig());
        click("Cards");
        click("Delete 512345XXXXXX2346");
        // Waiting for the delete button to disappear confirms the card was removed from the list,
        // not just that the click ran.
        await(() -> find(checkout.getWindow().getDecorView(), "Delete 512345XXXXXX2346") == null ? true : null);
        assertFalse(shows("No saved cards"));
        // The other saved card is still listed with its delete button.
        assertNotNull(button("Delete 411111XXXXXX1111"));
        // paying with the card left: its sheet, then the payment page
        click("Pay with HDFC Visa");
        // "Pay" now finds the sheet's pay button, because the sheet is searched before the screen.
        click("Pay");
        paymentPage("txn_ui_saved", "success");
        assertTrue(result().contains("\"mode\":\"CC\""));
    }

    @Test
    public void aDeclinedPaymentIsRetriedThenReportedAsFailed() throws Exception {
        open("txn_ui_failed", new PayUCheckoutProConfig());
        // The first attempt pays by HDFC Bank through net banking.
        click("Net Banking");
        click("HDFC Bank");
        click("Pay");
        paymentPage("txn_ui_failed", "failure");
        // the merchant allows one retry: the options again
        click("Net Banking");
        click("ICICI Bank");
        click("Pay");
        paymentPage("txn_ui_failed", "failure");
        // Only one failure is reported, after the retry has also been declined, and it carries the
        // payer's decline reason.
        assertTrue(result().startsWith("failure"));
        assertTrue(results.get(0).contains("declined by the payer"));
    }

    @Test
    public void backCancelsAfterTheDialogAndOnThePaymentPage() throws Exception {
        open("txn_ui_back", new PayUCheckoutProConfig());
        checkout.onBackPressed();
        // "No" dismisses the dialog without any callback, so results stays empty.
        click("No");
        assertTrue(results.isEmpty());
        checkout.onBackPressed();
        click("Yes, cancel");
        // false: the payer cancelled before any transaction was started.
        assertEquals("cancel false", result());
        assertTrue(checkout.isFinishing());

        results.clear();
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        // With the exit confirmation turned off, back on the payment page cancels at once.
        config.setShowExitConfirmationOnPaymentScreen(false);
        open("txn_ui_back_page", config);
        click("Net Banking");
        click("State Bank");
        click("Pay");
        paymentPage("txn_ui_back_page", null).get().onBackPressed();
        // true: cancelled on the payment page, after the transaction was started.
        assertEquals("cancel true", result());
    }

    @Test
    public void paysInEmiAfterThePhoneIsChecked() throws Exception {
        open("txn_ui_emi", new PayUCheckoutProConfig());
        click("EMI");
        click("Debit Card");
        click("HDFC Bank Debit Card");
        // a phone the bank refuses: the gateway's reason, and nothing to pay with
        type("Phone number", "9000000004");
        await(() -> shows("Mobile number 9000000004 is not eligible for EMI") ? true : null);
        // The Pay button stays disabled while the phone is refused.
        assertFalse(button("Pay").isEnabled());
        // an eligible phone: every plan of the bank is offered
        type("Phone number", "9876543210");
        // The plan buttons appear only after the eligible phone is checked, and awaiting one of
        // them covers that check.
        assertNotNull(button("3 months"));
        click("6 months");
        type("Card number", "4111111111111111");
        await(() -> {
            Button pay = find(checkout.getWindow().getDecorView(), "Pay");
            return pay != null && pay.isEnabled() ? true : null;
        });
        click("Pay");
        paymentPage("txn_ui_emi", "success");
        // The bank code HDFCD6 reflects the six-month plan chosen on the HDFC debit card.
        assertTrue(result().contains("\"bankcode\":\"HDFCD6\""));
    }

    @Test
    public void verifiesAWalletPhoneThenPays() throws Exception {
        open("txn_ui_wallet", new PayUCheckoutProConfig());
        click("Wallets");
        click("Ola Money");
        click("Pay");
        // the wallet module asks for the phone registered with the wallet
        type("Phone number", "9876543210");
        // Verify sends the phone to be checked, and Pay is enabled only once the check succeeds.
        click("Verify");
        await(() -> {
            Button pay = find(checkout.getWindow().getDecorView(), "Pay");
            return pay != null && pay.isEnabled() ? true : null;
        });
        click("Pay");
        paymentPage("txn_ui_wallet", "success");
        // The gateway reports the Ola Money payment with bank code OLAM.
        assertTrue(result().contains("\"bankcode\":\"OLAM\""));
    }
}
