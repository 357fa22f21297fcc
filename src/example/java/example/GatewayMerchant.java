/*
 * Shared helpers for the examples: a main-looper pump, the merchant's hash of request strings, a
 * params builder, and the payer's approval on the bank page. hash appends SALT to a hash string
 * and digests it with SHA-512. params fills a new PayUPaymentParams with KEY and a transaction id
 * taken from the time. payerPays uses that id to look up the payment on the gateway's host and
 * posts success to its page.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.payu.base.models.PayUPaymentParams;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/**
 * The parts the examples share: the main thread run for a while, and for the gateway examples the
 * merchant's key, salt and params, and the payer on the bank page.
 */
final class GatewayMerchant {
    /**
     * KEY goes into params and the status query; SALT is used only inside hash, which takes the
     * place of the merchant's server.
     */
    static final String KEY = "standinKEY", SALT = "standinSALT";

    private GatewayMerchant() {
    }

    /** The merchant's hash of a request's hash string, as its server computes it. */
    static HashMap<String, String> hash(String hashName, String hashString) {
        try {
            HashMap<String, String> hash = new HashMap<>();
            // SHA-512 gives 64 bytes, and %0128x writes them as 128 hex digits. BigInteger(1, …)
            // keeps the value positive, and the zero padding keeps leading zero bytes that would
            // otherwise be lost.
            hash.put(hashName, String.format("%0128x", new BigInteger(1,
                    MessageDigest.getInstance("SHA-512").digest((hashString + SALT).getBytes(StandardCharsets.UTF_8)))));
            return hash;
        } catch (Exception e) {
            // Checked exceptions, such as a missing SHA-512 provider, are rethrown unchecked so
            // callers need no handling.
            throw new RuntimeException(e);
        }
    }

    static PayUPaymentParams params(String amount, String productInfo, String firstName, String email) {
        PayUPaymentParams params = new PayUPaymentParams();
        params.key = KEY;
        // Millisecond time keeps ids apart between runs, provided two params are not built within
        // the same millisecond.
        params.transactionId = "txn_" + System.currentTimeMillis();
        params.amount = amount;
        params.productInfo = productInfo;
        params.firstName = firstName;
        params.email = email;
        params.phone = "9876543210";
        params.surl = "https://merchant.example/success";
        params.furl = "https://merchant.example/failure";
        return params;
    }

    static void runMainThread(int millis) throws InterruptedException {
        // Runs 20 ms rounds, so 1000 gives 50. idle runs only the tasks already due and does not
        // advance the looper clock.
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The payer pays on the bank page of the transaction's payment. */
    static void payerPays(String txnId) throws Exception {
        // The status lookup by key and transaction id returns the gateway's payment id under
        // payuResponse.mihpayid.
        String status = new String(new URL("https://test.gateway.example/_payment/status?key=" + KEY + "&txnid=" + txnId)
                .openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String mihpayid = new JSONObject(status).getJSONObject("payuResponse").getString("mihpayid");
        // The payment's bank page is addressed by that payment id, and a success form is posted to
        // it.
        HttpsURLConnection bank = (HttpsURLConnection) new URL("https://test.gateway.example/_payment/" + mihpayid).openConnection();
        bank.setRequestMethod("POST");
        bank.setDoOutput(true);
        try (OutputStream out = bank.getOutputStream()) {
            out.write("result=success".getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the post and prints the status the bank page returned.
        System.out.println("payer on the bank page: " + bank.getResponseCode());
    }
}
