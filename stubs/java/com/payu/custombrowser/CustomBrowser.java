/*
 * Stand-in for the outside payment-page browser (com.payu.custombrowser): only the members this
 * project calls. It opens a page that posts the payment to the gateway and shows the gateway's
 * answer (the payer's bank page) in a WebView; as the WebView would be sent on to the merchant's
 * success or failure URL once the payer decides, it watches the gateway for the payment's outcome
 * and reports it to the callback.
 */
package com.payu.custombrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class CustomBrowser {
    private static CustomBrowserConfig pendingConfig;
    private static PayUCustomBrowserCallback pendingCallback;

    /**
     * Of the config, only toolBarView, viewPortWideEnable, htmlData, postURL, payuPostData,
     * packageNameForSpecificApp, key, txnId and disableBackButtonDialog are read in this stub; the
     * other settings, such as autoApprove, enableSurePay, isAutoSelectOTP and
     * merchantSMSPermission, have no effect here, unlike the public browser, which acts on them.
     */
    public void addCustomBrowser(Activity activity, CustomBrowserConfig config, PayUCustomBrowserCallback callback) {
        pendingConfig = config;
        pendingCallback = callback;
        activity.startActivity(new Intent(activity, PaymentActivity.class));
    }

    /** The payment page. */
    public static class PaymentActivity extends Activity {
        private CustomBrowserConfig config;
        private PayUCustomBrowserCallback callback;
        private volatile boolean open = true;
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            config = pendingConfig;
            callback = pendingCallback;
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            if (config.toolBarView != null) root.addView(config.toolBarView);
            WebView webView = new WebView(this);
            webView.getSettings().setUseWideViewPort(config.viewPortWideEnable);
            root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            setContentView(root);
            callback.setCBProperties(webView, new Bank(this));
            if (config.htmlData != null) {
                webView.loadDataWithBaseURL(null, config.htmlData, "text/html", "UTF-8", null);
                return;
            }
            new Thread(() -> post(webView)).start();
        }

        private void post(WebView webView) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(config.postURL).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(config.payuPostData.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                String page;
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (code >= 400) {
                    main.post(() -> {
                        callback.onCBErrorReceived(code, page);
                        finish();
                    });
                    return;
                }
                String pageUrl = connection.getURL().toString();
                main.post(() -> webView.loadDataWithBaseURL(pageUrl, page, "text/html", "UTF-8", null));
                String intentUri = connection.getHeaderField("X-Intent-Uri");
                if (config.packageNameForSpecificApp != null && intentUri != null) {
                    // a UPI intent payment: the chosen UPI app approves it
                    main.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri))
                            .setPackage(config.packageNameForSpecificApp)));
                }
                watch(config.postURL + "/status?key=" + URLEncoder.encode(config.key, "UTF-8")
                        + "&txnid=" + URLEncoder.encode(config.txnId, "UTF-8"));
            } catch (Exception e) {
                main.post(() -> {
                    callback.onCBErrorReceived(-1, String.valueOf(e.getMessage()));
                    finish();
                });
            }
        }

        /** Waits for the payer's decision, as the page would be sent on to the success or failure URL. */
        private void watch(String statusUrl) throws Exception {
            while (open) {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(statusUrl).openConnection();
                JSONObject status;
                try (InputStream in = connection.getInputStream()) {
                    status = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                String state = status.optString("status");
                if (!state.equals("pending")) {
                    String response = status.optJSONObject("payuResponse").toString();
                    main.post(() -> {
                        if (!open) return;
                        open = false;
                        if (state.equals("success")) callback.onPaymentSuccess(response, null);
                        else callback.onPaymentFailure(response, null);
                        finish();
                    });
                    return;
                }
                Thread.sleep(200);
            }
        }

        @Override
        public void onBackPressed() {
            if (config.disableBackButtonDialog) {
                open = false;
                callback.onBackButton(null);
                finish();
            } else {
                confirmBack();
            }
        }

        void confirmBack() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("Do you really want to cancel the payment?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        open = false;
                        callback.onBackApprove();
                        finish();
                    })
                    .setNegativeButton("No", null);
            callback.onBackButton(builder);
            builder.show();
        }

        @Override
        protected void onDestroy() {
            open = false;
            super.onDestroy();
        }
    }
}
