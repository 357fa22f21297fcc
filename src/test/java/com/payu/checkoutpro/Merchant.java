/*
 * Plays the merchant app for the checkout layer. It supplies payment params and answers each hash
 * request with SHA-512 over the hash string followed by its salt. It records every callback in a
 * field that tests poll with await. payerDecides finds the transaction's pending payment in
 * GatewayRoutes and has Payer.decide approve or decline it. The callbacks write from whichever
 * thread the layer uses, and the test thread reads, which is why the fields are volatile or
 * copy-on-write.
 */
package com.payu.checkoutpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.cashfree.pg.Payer;
import com.payu.base.listeners.BaseTransactionListener;
import com.payu.base.listeners.HashGenerationListener;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUBillingCycle;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PayUSIParams;
import com.payu.base.models.PaymentMode;
import com.payu.base.models.PaymentModel;
import com.payu.base.models.PayuBillingLimit;
import com.payu.base.models.PayuBillingRule;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import org.json.JSONObject;
import standin.GatewayRoutes;

/** The merchant app's part in the tests: its params, its hashes (with its salt) and what it was told. */
public class Merchant implements BaseTransactionListener {
    /**
     * KEY goes into the params and into the reverse hash that tests rebuild; SALT is only ever
     * appended before hashing.
     */
    public static final String KEY = "standinKEY", SALT = "standinSALT";
    /**
     * Every requested hashName is kept, in request order, including repeats.
     */
    public final List<String> hashNames = new CopyOnWriteArrayList<>();
    public volatile ErrorResponse error;
    public volatile PaymentModel nextState;
    /**
     * Hold the raw response objects; tests cast them to Map and read payuResponse.
     */
    public volatile Object success, failure;
    /**
     * Only the second list passed to loadRetryPaymentOption is kept here.
     */
    public volatile ArrayList<PaymentMode> retryModes;
    public volatile boolean cancelled;

    public static PayUPaymentParams params(String txnId) {
        PayUPaymentParams params = new PayUPaymentParams();
        params.key = KEY;
        params.transactionId = txnId;
        // The same amount appears in the reverse hash string that
        // paysWithNetBankingWhenThePayerPays checks.
        params.amount = "100.00";
        params.productInfo = "Stand-in T-shirt";
        params.firstName = "Asha";
        params.email = "asha@example.com";
        params.phone = "9876543210";
        params.surl = "https://merchant.example/success";
        params.furl = "https://merchant.example/failure";
        params.userCredential = "standin_user";
        params.additionalParams = new HashMap<>();
        return params;
    }

    /** A subscription merchant's monthly mandate, with remarks and a UPI limit and rule. */
    public static PayUPaymentParams mandate(String txnId) {
        // Starts from the plain params for the same transaction and adds the SI details.
        PayUPaymentParams params = params(txnId);
        PayUSIParams si = new PayUSIParams();
        si.billingAmount = "100.00";
        si.billingCurrency = "INR";
        si.billingCycle = PayUBillingCycle.MONTHLY;
        si.billingInterval = 1;
        si.paymentStartDate = "2027-01-01";
        si.paymentEndDate = "2027-12-31";
        si.remarks = "Monthly box";
        si.billingLimit = PayuBillingLimit.ON;
        si.billingRule = PayuBillingRule.MAX;
        params.payUSIParams = si;
        return params;
    }

    public static String sha512(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned, and %0128x pads it to the full 128 hex digits of
        // a 64-byte digest, which keeps leading zero bytes in the output.
        return String.format("%0128x", new BigInteger(1, digest));
    }

    /** The payer on the bank page of the transaction's pending payment: pays or declines. */
    public static void payerDecides(String txnId, boolean approve) throws Exception {
        GatewayRoutes gateway = GatewayRoutes.get();
        // Polls until the gateway has a pending payment for this transaction and takes the first
        // one found.
        JSONObject payment = await(() -> {
            for (JSONObject p : gateway.payments()) {
                if (p.optString("txnid").equals(txnId) && p.optString("status").equals("pending")) return p;
            }
            return null;
        });
        // The bank page address is built from the payment's mihpayid.
        Payer.decide("https://test.gateway.example/_payment/" + payment.optString("mihpayid"), approve);
    }

    /** Runs the main looper until the value is there. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // Gives up after 20 seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each round first runs all pending main-looper work, so callbacks that are posted
            // there can set the value.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Both null and Boolean.FALSE mean "not yet", so boolean conditions can be waited on;
            // any other value ends the wait, including an empty list.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(10);
        }
        fail("timed out");
        // fail throws, so this return is never reached.
        return null;
    }

    @Override
    public void generateHash(HashMap<String, String> map, HashGenerationListener listener) {
        String name = map.get("hashName");
        // The name is recorded before hashing, so it is recorded even if hashing throws.
        hashNames.add(name);
        try {
            HashMap<String, String> hash = new HashMap<>();
            // The reply maps the requested name to SHA-512 of hashString followed by SALT.
            hash.put(name, sha512(map.get("hashString") + SALT));
            listener.onHashGenerated(hash);
        } catch (Exception e) {
            // Rethrown unchecked, because generateHash cannot declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Override
    public void showProgressDialog(boolean show) {
    }

    @Override
    public void onError(ErrorResponse errorResponse) {
        error = errorResponse;
    }

    @Override
    public void loadNextState(PaymentModel paymentModel) {
        nextState = paymentModel;
    }

    @Override
    public void onPaymentSuccess(Object response) {
        success = response;
    }

    @Override
    public void onPaymentFailure(Object response) {
        failure = response;
    }

    @Override
    public void loadRetryPaymentOption(ArrayList<PaymentMode> paymentModes, ArrayList<PaymentMode> otherOptions) {
        // paymentModes is ignored; tests only look at otherOptions.
        retryModes = otherOptions;
    }

    @Override
    public void onPaymentCancel() {
        cancelled = true;
    }
}
