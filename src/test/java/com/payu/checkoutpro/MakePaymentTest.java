/*
 * Runs the checkout layer's makePayment through to a gateway outcome under Robolectric. layer()
 * builds a PayUbizApiLayer on a bare host activity, connects Merchant as its listener and runs
 * PayUbizApiLayerTest.fetch before any payment is made. pay() then builds the payment page from
 * the intent that the layer starts, and Merchant.payerDecides approves or declines the payment on
 * the gateway side. Outcomes arrive in Merchant's fields, which Merchant.await polls while idling
 * the main looper. GatewayRoutes is read directly to check what the gateway received.
 */
package com.payu.checkoutpro;

import static com.payu.checkoutpro.Merchant.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.payu.base.models.CardOption;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PaymentModel;
import com.payu.base.models.PaymentOption;
import com.payu.base.models.PaymentType;
import com.payu.base.models.PayuToolbar;
import com.payu.base.models.UPIOption;
import com.payu.checkoutpro.layers.PayUbizApiLayer;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import com.payu.custombrowser.CustomBrowser;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.GatewayRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MakePaymentTest {
    private Activity activity;
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty
     * Merchant.
     */
    private final Merchant merchant = new Merchant();

    @Before
    public void setUp() throws Exception {
        // The returned server isn't kept; tests reach the gateway through GatewayRoutes.get().
        StandInServer.start();
        // A plain Activity only hosts the layer and records the activities that it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PayUbizApiLayer layer(String txnId, PayUCheckoutProConfig config) throws Exception {
        return layer(Merchant.params(txnId), config);
    }

    private PayUbizApiLayer layer(PayUPaymentParams params, PayUCheckoutProConfig config) throws Exception {
        PayUbizApiLayer layer = new PayUbizApiLayer(activity, params, config);
        layer.connectListener(activity, merchant);
        // The layer is handed to the tests only after fetch has run on it.
        PayUbizApiLayerTest.fetch(layer);
        return layer;
    }

    /** Pays with the option: the payment page the layer opens, started as Android would. */
    private ActivityController<CustomBrowser.PaymentActivity> pay(PayUbizApiLayer layer, PaymentOption option) throws Exception {
        PaymentModel model = new PaymentModel();
        model.paymentOption = option;
        PayuToolbar toolbar = new PayuToolbar();
        toolbar.title = "Pay 100.00";
        layer.makePayment(model, toolbar);
        // The page is started asynchronously, so the intent is polled for; taking it removes it
        // from the queue, so a second pay waits for the next start.
        Intent page = await(() -> shadowOf(activity).getNextStartedActivity());
        // Robolectric doesn't launch started activities itself, so the page is built from the
        // captured intent.
        return Robolectric.buildActivity(CustomBrowser.PaymentActivity.class, page).setup();
    }

    private static PaymentOption bank(String code) {
        PaymentOption option = new PaymentOption();
        option.paymentType = PaymentType.NB;
        // Map.of is immutable; the HashMap copy gives the option a mutable map.
        option.otherParams = new HashMap<>(Map.of("bankCode", code));
        return option;
    }

    private static CardOption card(String number) {
        CardOption card = new CardOption();
        card.paymentType = PaymentType.CARD;
        card.cardNumber = number;
        card.nameOnCard = "Asha";
        card.cvv = "123";
        card.expiryMonth = "12";
        card.expiryYear = "2030";
        return card;
    }

    @Test
    public void paysWithNetBankingWhenThePayerPays() throws Exception {
        PayUbizApiLayer layer = layer("txn_nb_paid", new PayUCheckoutProConfig());
        ActivityController<CustomBrowser.PaymentActivity> page = pay(layer, bank("HDFC"));
        // The payer approves on the gateway, after which the success callback reaches the
        // merchant.
        Merchant.payerDecides("txn_nb_paid", true);
        await(() -> merchant.success);
        // The success object is a map whose payuResponse entry is the gateway's JSON response as a
        // string.
        JSONObject response = new JSONObject((String) ((Map<?, ?>) merchant.success).get("payuResponse"));
        assertEquals("success", response.getString("status"));
        assertEquals("NB", response.getString("mode"));
        // the gateway's reverse hash lets the merchant trust the result
        assertEquals(Merchant.sha512(Merchant.SALT + "|success|||||||||||asha@example.com|Asha|Stand-in T-shirt|100.00|txn_nb_paid|" + Merchant.KEY),
                response.getString("hash"));
        // The payment page finishes once the outcome is known.
        assertTrue(page.get().isFinishing());
        // payment_source is one of the hashes that the layer requested from Merchant.generateHash
        // during this payment.
        assertTrue(merchant.hashNames.contains("payment_source"));
    }

    @Test
    public void offersARetryAfterAFailureThenReportsTheNextFailure() throws Exception {
        PayUbizApiLayer layer = layer("txn_card_retry", new PayUCheckoutProConfig());
        // a card number the gateway refuses (Luhn): failed at once; the merchant allows one retry
        pay(layer, card("4111111111111112"));
        // Because a retry is allowed, the first failure arrives as retry options and not as
        // onPaymentFailure.
        await(() -> merchant.retryModes);
        assertNull(merchant.failure);
        // retryModes holds the otherOptions list, and its first entry is cards again.
        assertEquals(PaymentType.CARD, merchant.retryModes.get(0).type);

        // The second attempt uses a valid card and the payer declines it, so this time
        // onPaymentFailure is called.
        pay(layer, card("4111111111111111"));
        Merchant.payerDecides("txn_card_retry", false);
        await(() -> merchant.failure);
        JSONObject response = new JSONObject((String) ((Map<?, ?>) merchant.failure).get("payuResponse"));
        // field9 carries the decline reason, and retry is still marked true in the response.
        assertEquals("declined by the payer", response.getString("field9"));
        assertTrue(response.getBoolean("retry"));
    }

    @Test
    public void paysAUpiMandateWithTheSiDetailsThatWereHashed() throws Exception {
        PayUbizApiLayer layer = layer(Merchant.mandate("txn_upi_si"), new PayUCheckoutProConfig());
        UPIOption upi = new UPIOption();
        upi.paymentType = PaymentType.UPI;
        upi.vpa = "asha@upi";
        pay(layer, upi);
        Merchant.payerDecides("txn_upi_si", true);
        await(() -> merchant.success);
        // The mandate payment asked Merchant for an si_payment_source hash.
        assertTrue(merchant.hashNames.contains("si_payment_source"));
        assertEquals("UPI", new JSONObject((String) ((Map<?, ?>) merchant.success).get("payuResponse")).getString("mode"));
    }

    @Test
    public void aRetryAfterANetBankingMandateIsForTheMerchantsAmount() throws Exception {
        PayUbizApiLayer layer = layer(Merchant.mandate("txn_si_retry"), new PayUCheckoutProConfig());
        // the e-mandate, registered for 0.0, names a bank the gateway does not have: failed at once
        pay(layer, bank("NONE"));
        await(() -> merchant.retryModes);
        UPIOption upi = new UPIOption();
        upi.paymentType = PaymentType.UPI;
        upi.vpa = "asha@upi";
        pay(layer, upi);
        GatewayRoutes gateway = GatewayRoutes.get();
        // Finds the gateway's record of the UPI retry for the same transaction, ignoring the
        // failed net banking attempt.
        JSONObject retried = await(() -> gateway.payments().stream()
                .filter(p -> p.optString("txnid").equals("txn_si_retry") && p.optString("mode").equals("UPI")).findFirst().orElse(null));
        // The retry uses the merchant's 100.00 and not the 0.0 the mandate was registered for.
        assertEquals("100.00", retried.getString("amount"));
    }

    @Test
    public void backOnThePaymentPageCancels() throws Exception {
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        // With the exit confirmation off, back cancels at once.
        config.setShowExitConfirmationOnPaymentScreen(false);
        PayUbizApiLayer layer = layer("txn_cancelled", config);
        ActivityController<CustomBrowser.PaymentActivity> page = pay(layer, bank("ICIC"));
        // Waits until the gateway has recorded the payment, so back is pressed after the page has
        // posted; await treats null as "not yet", hence true or null.
        await(() -> {
            try {
                return GatewayRoutes.get().payments().stream().anyMatch(p -> p.optString("txnid").equals("txn_cancelled")) ? true : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        page.get().onBackPressed();
        assertTrue(merchant.cancelled);
        // A cancel reports neither success nor failure.
        assertFalse(merchant.success != null || merchant.failure != null);
    }
}
