/*
 * Runs a Google Pay payment in two stages, each on a new background thread. Every result is posted
 * to the main thread through one Handler. checkPaymentAvailability asks the web service for the
 * merchant's options and scans the upi list. makePayment posts the payment, opens the app through
 * an intent URI taken from a response header, then polls a status URL built from the key and txnid
 * in postData until the state leaves pending. Both stop before any network work when the app is
 * missing.
 */
package com.payu.gpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.payu.gpay.callbacks.PayUGPayCallback;
import com.payu.gpay.utils.PaymentSettings;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pays through the Google Pay app: checks that the app is installed and the merchant takes it,
 * posts the payment to the gateway, opens the app on the payment it returns and waits for the
 * gateway to learn the payer's decision.
 */
class PaymentDispatcher {
    /**
     * Used both for the installation check and in setPackage, so only this app receives the
     * payment intent.
     */
    static final String GPAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    /**
     * Codes for onGpayErrorReceived: 1 comes before any request, 2 comes from any thrown
     * exception, and 3 comes when the gateway refuses the payment or sends no intent URI.
     */
    static final int ERROR_APP_NOT_INSTALLED = 1, ERROR_NETWORK = 2, ERROR_PAYMENT = 3;
    private static final String WEB_SERVICE_URL = "https://secure.gateway.example/merchant/postservice?form=2";
    /**
     * Posting through this Handler puts every callback on the main thread, whichever worker thread
     * produced it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** postData holds the key and var1 of the command named by hashName; hashValue is the merchant's hash of it. */
    void checkPaymentAvailability(Activity activity, PayUGPayCallback callback, String hashName, String hashValue, String postData) {
        if (!isInstalled(activity)) {
            callback.isPaymentOptionAvailable(false, "Google Pay is not installed");
            return;
        }
        new Thread(() -> {
            try {
                // Only hashName and hashValue are URL-encoded here; postData must already be
                // form-encoded.
                JSONObject answer = new JSONObject(post(WEB_SERVICE_URL, postData + "&command=" + encode(hashName) + "&hash=" + encode(hashValue)));
                boolean available = false;
                JSONArray upi = answer.optJSONArray("upi");
                // A missing upi array skips the loop, leaving available false.
                for (int i = 0; upi != null && i < upi.length(); i++) {
                    // |= keeps a match once found; e.g. bank codes [X, TEZ, Y] give true.
                    available |= "TEZ".equals(upi.getJSONObject(i).optString("bankCode"));
                }
                // A status other than 1 reports the gateway's msg, while the flag still carries
                // the scan result.
                String message = answer.optInt("status") != 1 ? answer.optString("msg") : available ? "Google Pay is available" : "The merchant does not take Google Pay";
                // A final copy, since the lambda cannot capture the reassigned available.
                boolean result = available;
                main.post(() -> callback.isPaymentOptionAvailable(result, message));
            } catch (Exception e) {
                main.post(() -> callback.onGpayErrorReceived(ERROR_NETWORK, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    void makePayment(Activity activity, String url, PayUGPayCallback callback, String postData, View rootView) {
        if (!isInstalled(activity)) {
            callback.onGpayErrorReceived(ERROR_APP_NOT_INSTALLED, "Google Pay is not installed");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        // Splitting with limit 2 keeps '=' inside values and skips parts without one; e.g.
        // "key=k1&txnid=t1&flag" gives {key=k1, txnid=t1}. Values stay encoded.
        for (String pair : postData.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) fields.put(kv[0], kv[1]);
        }
        // The payment type's name, e.g. UPI_ONLY, is read once here, so it must be set in
        // PaymentSettings before this call.
        String body = postData + "&pg=UPI&bankcode=TEZ&gpay_payment_type=" + PaymentSettings.SINGLETON.getPaymentTypeForMerchant().name();
        new Thread(() -> {
            try {
                HttpsURLConnection connection = open(url, body);
                // The payment is accepted only with a code below 400 and this header present;
                // otherwise read returns the response body as the message.
                String intentUri = connection.getHeaderField("X-Intent-Uri");
                if (connection.getResponseCode() >= 400 || intentUri == null) {
                    String message = read(connection);
                    main.post(() -> callback.onGpayErrorReceived(ERROR_PAYMENT, message));
                    return;
                }
                // startActivity runs on the main thread, while this worker moves on to polling
                // straight away.
                main.post(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri)).setPackage(GPAY_PACKAGE)));
                // key and txnid are appended unencoded; a field absent from postData appears as
                // "null".
                String statusUrl = url + "/status?key=" + fields.get("key") + "&txnid=" + fields.get("txnid");
                // Polls every 200 ms until the state is no longer "pending". Success goes to
                // onPaymentSuccess; any other state, including an absent status, goes to
                // onPaymentFailure.
                while (true) {
                    JSONObject status = new JSONObject(read((HttpsURLConnection) new URL(statusUrl).openConnection()));
                    String state = status.optString("status");
                    if (!state.equals("pending")) {
                        // String.valueOf turns a missing payuResponse into "null".
                        String response = String.valueOf(status.optJSONObject("payuResponse"));
                        main.post(() -> {
                            if (state.equals("success")) callback.onPaymentSuccess(response);
                            else callback.onPaymentFailure(response);
                        });
                        return;
                    }
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                main.post(() -> callback.onGpayErrorReceived(ERROR_NETWORK, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * path to false.
     */
    private static boolean isInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(GPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * String.valueOf turns null into "null" before encoding.
     */
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * The body is written and the stream closed, but the response is not read, so callers can
     * inspect code and headers first.
     */
    private static HttpsURLConnection open(String url, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String post(String url, String body) throws Exception {
        return read(open(url, body));
    }

    /**
     * Codes of 400 and above are read from the error stream, so a refusal's body still becomes
     * text.
     */
    private static String read(HttpsURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
