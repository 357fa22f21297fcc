/*
 * Loads the URL stored in CFPersistence into a full-screen WebView with JavaScript on, tints the
 * status bar from the stored theme, and watches each page that finishes loading. The responseSent
 * flag lets at most one callback go out: verify when the return path loads, or failure when back
 * is pressed first.
 */
package com.cashfree.pg.core.api.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFUtil;

/**
 * Shows the page where the payer authenticates the payment (the bank's, wallet's or provider's).
 * When the page hands back to the payment server's return page, the order is to be verified; when
 * the payer goes back instead, the payment failed as cancelled.
 */
public class CashfreeCoreNativeVerificationActivity extends Activity {

    /**
     * The payment server's page that every authentication page ends on.
     */
    private static final String RETURN_PATH = "/pg/view/return";

    /**
     * Both handlers run on the main thread, so a plain boolean is enough to stop a second
     * callback, for example when the return page finishes loading twice.
     */
    private boolean responseSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CFTheme theme = CFPersistence.getInstance().getTheme();
        if (theme != null) {
            // Skipped when no theme was set; Color.parseColor accepts forms such as "#RRGGBB".
            getWindow().setStatusBarColor(Color.parseColor(theme.getNavigationBarBackgroundColor()));
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String path = Uri.parse(url).getPath();
                if (path != null && path.startsWith(RETURN_PATH) && !responseSent) {
                    responseSent = true;
                    CFCallbackUtil.sendOnVerify(CFPersistence.getInstance().getOrderId());
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(CFPersistence.getInstance().getURL());
    }

    @Override
    public void onBackPressed() {
        // Back always ends the screen rather than stepping back through the page's history; the
        // cancel failure is sent only if no verify went out before.
        if (!responseSent) {
            responseSent = true;
            CFCallbackUtil.sendOnFailure(CFPersistence.getInstance().getOrderId(),
                    CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
        }
        super.onBackPressed();
    }
}
