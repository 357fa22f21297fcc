package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.payu.base.listeners.BaseTransactionListener;
import com.payu.base.listeners.HashGenerationListener;
import com.payu.base.listeners.OnFetchPaymentOptionsListener;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PaymentMode;
import com.payu.base.models.PaymentModel;
import com.payu.base.models.PaymentOption;
import com.payu.base.models.PayuToolbar;
import com.payu.checkoutpro.layers.PayUbizApiLayer;
import com.payu.custombrowser.CustomBrowser;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

/**
 * A merchant app on the gateway's API layer: builds it from its params, fetches the payment
 * options, looks up a card BIN, and pays by net banking (the payer pays on the bank page). The
 * merchant hashes each request with its salt, as its server would.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayApiLayerExample {
    private static final String KEY = "standinKEY", SALT = "standinSALT";

    private static String sha512(String text) throws Exception {
        return String.format("%0128x", new BigInteger(1, MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static void runMainThread(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PayUPaymentParams params = new PayUPaymentParams();
        params.key = KEY;
        params.transactionId = "txn_" + System.currentTimeMillis();
        params.amount = "100.00";
        params.productInfo = "Stand-in T-shirt";
        params.firstName = "Asha";
        params.email = "asha@example.com";
        params.phone = "9876543210";
        params.surl = "https://merchant.example/success";
        params.furl = "https://merchant.example/failure";
        params.userCredential = "standin_user";
        PayUbizApiLayer layer = new PayUbizApiLayer(app, params);
        layer.connectListener(app, new BaseTransactionListener() {
            @Override
            public void generateHash(HashMap<String, String> map, HashGenerationListener listener) {
                try {
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put(map.get("hashName"), sha512(map.get("hashString") + SALT));
                    System.out.println("merchant hashes " + map.get("hashName"));
                    listener.onHashGenerated(hash);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void showProgressDialog(boolean show) {
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                System.out.println("onError " + errorResponse.errorMessage);
            }

            @Override
            public void onPaymentSuccess(Object response) {
                System.out.println("onPaymentSuccess " + response);
            }

            @Override
            public void onPaymentFailure(Object response) {
                System.out.println("onPaymentFailure " + response);
            }

            @Override
            public void onPaymentCancel() {
                System.out.println("onPaymentCancel");
            }
        });

        ArrayList<PaymentMode> more = new ArrayList<>();
        layer.fetchPaymentOptions(new OnFetchPaymentOptionsListener() {
            public void showProgressDialog(boolean show) {}
            public void onQuickOptionsFetched(ArrayList<PaymentMode> quick, boolean shouldAuthenticate) {
                for (PaymentMode mode : quick) System.out.println("quick option: " + mode.type + " " + mode.name);
            }
            public void onMoreOptionsFetched(ArrayList<PaymentMode> modes) {
                more.addAll(modes);
                for (PaymentMode mode : modes) {
                    StringBuilder names = new StringBuilder();
                    for (PaymentOption o : mode.optionDetail) names.append(o.bankName).append(o.isBankDown ? " (down)" : "").append("; ");
                    System.out.println("more option: " + mode.type + " " + mode.name + ": " + names);
                }
            }
            public void onError(ErrorResponse errorResponse) {
                System.out.println("options error " + errorResponse.errorMessage);
            }
        });
        runMainThread(3000);

        layer.getCardBinInfo("411111", info -> System.out.println("BIN 411111: " + info.cardScheme + " " + info.cardType
                + " of " + info.issuingBank + ", charge " + info.additionalCharge + ", tax " + info.gst + "%"));
        runMainThread(1500);

        PaymentModel model = new PaymentModel();
        model.paymentOption = more.get(1).optionDetail.get(0);
        System.out.println("paying by " + model.paymentOption.paymentType + " " + model.paymentOption.bankName);
        PayuToolbar toolbar = new PayuToolbar();
        toolbar.title = "Pay 100.00";
        layer.makePayment(model, toolbar);
        runMainThread(500);
        Intent page = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(CustomBrowser.PaymentActivity.class, page).setup();
        runMainThread(1500);

        // the payer pays on the bank page
        String html = new String(new URL("https://test.gateway.example/_payment/status?key=" + KEY + "&txnid=" + params.transactionId)
                .openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String mihpayid = new org.json.JSONObject(html).getJSONObject("payuResponse").getString("mihpayid");
        HttpsURLConnection bank = (HttpsURLConnection) new URL("https://test.gateway.example/_payment/" + mihpayid).openConnection();
        bank.setRequestMethod("POST");
        bank.setDoOutput(true);
        try (OutputStream out = bank.getOutputStream()) {
            out.write("result=success".getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("payer on the bank page: " + bank.getResponseCode());
        runMainThread(1500);
    }
}
