/*
 * Runs the web checkout screen. onCreate builds the UI through loadUI, registers four JavaScript
 * bridges on the CFWebView, and requests an action template with listeners built from the web view
 * and orderDetails. The activity passes itself to each bridge and implements the matching callback
 * interfaces, whose methods show or hide the OTP dialog and the customer-ID bottom panel, list or
 * launch UPI apps, and pass the final response to CFResponseHandler. The flags isOTPUIShowing and
 * isCustIdUIShowing are shared between the show paths and hideActionUI, which uses them to decide
 * what to tear down. Back and cancel presses are gated by backButtonFlag.
 */
package com.cashfree.pg.ui.web_checkout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cashfree.pg.R;
import com.cashfree.pg.data.remote.api.FetchWVActionTemplate;
import com.cashfree.pg.framework.cf_web_view.CFJSInterface;
import com.cashfree.pg.framework.cf_web_view.CFResponseReceiver;
import com.cashfree.pg.framework.cf_web_view.CFWebIntentJSInterface;
import com.cashfree.pg.framework.cf_web_view.CustIDInterface;
import com.cashfree.pg.framework.cf_web_view.CustIDJsInterface;
import com.cashfree.pg.framework.cf_web_view.SMSActionInterface;
import com.cashfree.pg.framework.cf_web_view.SMSJSInterface;
import com.cashfree.pg.ui.CFBasePaymentActivity;
import com.cashfree.pg.ui.CFResponseHandler;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CLog;
import com.cashfree.pg.utils.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CFPaymentActivity extends CFBasePaymentActivity implements CFResponseReceiver,
        SMSActionInterface, OtpFragment.OtpFragmentInterface, CustIDInterface,
        CustomerIDFragment.CustomerIDScrListener, CFWebIntentJSInterface.CFWebIntentInterface {

    private static final String TAG = "CFPaymentActivity";
    /**
     * When false, the toolbar cancel button is ignored and back does nothing, except for stepping
     * back on the payment-provider pages checked in onBackPressed. Changed through
     * enableDisableCancelButton.
     */
    public Boolean backButtonFlag = true;
    public ProgressBar progressBar;

    public CFWebView webViewMain;
    public CFToolbarDecorator toolbarDecorator;

    public OtpFragment otpFragment;
    /**
     * Set only after showOTPFragment has shown the dialog, and cleared by hideActionUI and by any
     * onActivityResult, so at most one OTP dialog is opened at a time.
     */
    public boolean isOTPUIShowing;
    /**
     * Set at the start of showCustIdUI, even when no template is available and nothing is shown,
     * so a later hideActionUI still hides the bottom layout.
     */
    public boolean isCustIdUIShowing;
    public CustomerIDFragment customerIDFragment;


    // enable or disable the cancel button
    @Override
    public void enableDisableCancelButton(Boolean flag) {
        backButtonFlag = flag;
    }


    @Override
    public List<ResolveInfo> getAppList(String payLink) {
        // The link is stored under payLink in the shared orderDetails map before the list is
        // built, and it stays in the map afterwards.
        orderDetails.put("payLink", payLink);
        List<ResolveInfo> upiApps = CommonUtil.createUpiAppsList(this, orderDetails);
        // The anonymous HashMap subclass captures upiApps, which therefore must stay effectively
        // final. It logs how many apps were found.
        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.WEB_UPI_APPS_LIST_SHOWN, this.toString(), new HashMap<String, String>() {{
            put("appsCount", String.valueOf(upiApps.size()));
        }});
        return upiApps;
    }

    @Override
    public String getAppName(ApplicationInfo applicationInfo) {
        return (String) getPackageManager().getApplicationLabel(applicationInfo);
    }

    @SuppressWarnings("deprecation")
    @Override
    public AssetManager getAssets() {
        // Only on API 21 are assets taken from the Resources object instead of the base getAssets.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            return super.getAssets();
        }
        return super.getResources().getAssets();
    }

    /**
     * Method to hide one-tap UI
     */
    @Override
    public void hideActionUI() {
        CLog.d(TAG, "hideActionUI called");
        // Each UI is torn down only if its flag is set. The flag is cleared before the null check,
        // so the state resets even when no fragment exists.
        if (isOTPUIShowing) {
            isOTPUIShowing = false;
            if (otpFragment != null) {
                otpFragment.dismiss();
            }
        }

        if (isCustIdUIShowing) {
            isCustIdUIShowing = false;
            if (customerIDFragment != null) {
                FragmentTransaction f = getSupportFragmentManager().beginTransaction();
                f.remove(customerIDFragment);
                f.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                f.commit();
            }
            // The bottom layout is hidden even when no fragment was added, which covers the case
            // where showCustIdUI set the flag and then returned early.
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cf_web_payment);
        // loadUI must run after setContentView because it looks up the toolbar, web view and
        // progress views in that layout. It also uses orderDetails and preferencesRepository from
        // the base class.
        loadUI();
        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.WEBVIEW_CHECKOUT_OPENED, this.toString());
        responseHandler = new CFResponseHandler();

        //set webview settings
        webViewMain.getSettings().setJavaScriptEnabled(true);
        webViewMain.getSettings().setDomStorageEnabled(true);
        webViewMain.setWebViewClient(new PaymentWebViewClient(webViewMain, this));
        webViewMain.setPaymentEventLog(paymentEventLog);
        // The loader stays visible until onProgressChanged reports 100.
        if (findViewById(R.id.loader).getVisibility() != View.VISIBLE) {
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        // request the action template for the web view
        FetchWVActionTemplate fetchActionTemplate = new FetchWVActionTemplate();
        webViewMain.paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.ACTION_TEMP_REQUEST, webViewMain.toString());
        // The stage and appId entries of orderDetails choose which template is fetched. The
        // success and error listeners each receive the web view and the order map.
        fetchActionTemplate.fetchTemplate(webViewMain.getContext(), orderDetails.get("stage"), orderDetails.get("appId"),
                new ActionTemplateListener(webViewMain, orderDetails),
                new ActionTemplateErrorListener(webViewMain, orderDetails));

    }

    /**
     * On one of the two payment-provider hosts below, back steps one page back whenever two
     * earlier history entries exist, even if backButtonFlag is false. Otherwise, with the flag set
     * and an empty paymentOption, a page outside the checked domain asks to cancel, a page inside
     * it goes back, and a first or second page closes the activity. Example: with history [form,
     * A, B] at B, back goes to A, and at A it closes. Any other paymentOption, or none, closes the
     * activity, and a cleared flag makes back do nothing.
     */
    @Override
    public void onBackPressed() {
        String url = webViewMain.getUrl();
        if (url != null && (url.startsWith("https://www.sandbox.paypal.com/") || url.startsWith("https://www.paypal.com/"))
                && webViewMain.canGoBackOrForward(-2)) {
            webViewMain.goBack();
        } else if (backButtonFlag) {
            if (orderDetails != null && orderDetails.containsKey("paymentOption") && orderDetails.get("paymentOption").isEmpty() && webViewMain != null && url != null) {
                if (!url.contains("cashfree.com")) {
                    showBackAlert();
                    paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.NAV_BACK_PRESS, this.toString());
                } else if (webViewMain.canGoBackOrForward(-2)) {
                    webViewMain.goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow follows the same back rules. Returning true marks the event as
        // handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onCFResponseReceived(Map<String, String> response) {
        // The response goes to the handler first, and then its txStatus entry is logged, which is
        // null if the key is absent.
        responseHandler.onCFResponseReceived(this, response);
        logEvents(response.get("txStatus"));
    }


    // show cancel alert when back is pressed
    public void showBackAlert() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cancel payment")
                .setMessage("Are you sure you want to cancel payment?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Jumps back by size minus one entries, which is to the first history
                        // entry. For example, with 4 entries it moves by -3.
                        webViewMain.goBackOrForward(-(webViewMain.copyBackForwardList().getSize() - 1));
                        // Inside this listener, this refers to the click listener, so the logged
                        // source is the listener and not the activity.
                        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.NAV_BACK_HOME, this.toString());
                        if (otpFragment != null) {
                            otpFragment.setCancelAutoFill(false);
                        }
                    }
                })
                .setNegativeButton("No", null).show();
    }

    // init ui
    public final void loadUI() {
        // toolbar stuff
        Toolbar toolbar = findViewById(R.id.cf_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View cancel_button = toolbar.findViewById(R.id.cancel_button);

        // init web view
        webViewMain = findViewById(R.id.web_view_main);

        progressBar = findViewById(R.id.progress_web_view);

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backButtonFlag) {
                    showCancelAlert();
                }
            }
        });

        progressBar.setVisibility(View.VISIBLE);

        webViewMain.getSettings().setJavaScriptEnabled(true);
        webViewMain.getSettings().setDomStorageEnabled(true);
        // Web contents debugging is turned on only on API 19+ and only when the host app is built
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Page scripts reach these objects as window.PaymentJSInterface, SMSBridge, NBBridge and
        // Android. Renaming any of them breaks the scripts that use that name.
        CFJSInterface cfjsi = new CFJSInterface(CFPaymentActivity.this);
        webViewMain.addJavascriptInterface(cfjsi, "PaymentJSInterface");

        SMSJSInterface smsjsi = new SMSJSInterface(CFPaymentActivity.this);
        webViewMain.addJavascriptInterface(smsjsi, "SMSBridge");

        CustIDJsInterface cidji = new CustIDJsInterface(CFPaymentActivity.this);
        webViewMain.addJavascriptInterface(cidji, "NBBridge");

        CFWebIntentJSInterface cfwijsi = new CFWebIntentJSInterface(CFPaymentActivity.this);
        webViewMain.addJavascriptInterface(cfwijsi, "Android");


        // show page load progress
        webViewMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Both indicators hide only at exactly 100 and reappear on any lower value, so
                // every new page load shows them again.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.loader).setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (findViewById(R.id.loader).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        toolbarDecorator = new CFToolbarDecorator(toolbar);
        // Empty defaults make applyTheme keep the layout colours. parseBoolean returns true only
        // for "true" in any case, so a stored value such as "yes" shows the order id, and the
        // order id stays hidden when the preference is missing.
        String bgColor = preferencesRepository.getPref("color1", "");
        String textColor = preferencesRepository.getPref("color2", "");
        boolean hideOrderId = Boolean.parseBoolean(preferencesRepository.getPref("hideOrderId", Boolean.TRUE.toString()));
        toolbarDecorator.applyTheme(bgColor, textColor, hideOrderId);
        toolbarDecorator.setOrderValues(orderDetails);
    }

    /**
     * Method to show one-tap UI
     */
    @Override
    public void showOTPUI(int start, int end) {
        CLog.d(TAG, "showOTPUI called");
            // The OTP dialog is offered only when a template has loaded. After a 100 ms delay,
            // DelayedOtpRunnable moves the work to the UI thread, where showOTPFragment applies
            // its own guards.
            if (webViewMain.isTemplateAvailable()) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new DelayedOtpRunnable(this, start, end), 100);
            }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the OTP fragment, and any result clears isOTPUIShowing
        // without dismissing the dialog.
        if (otpFragment != null) {
            otpFragment.onActivityResult(requestCode, resultCode, data);
        }
        isOTPUIShowing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 9901 is the request code that openApp uses, so returning from a launched UPI app
            // asks the page to show its verification UI. The script's return value is only logged.
            if (requestCode == 9901) {
                paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.WEB_UPI_VERIFY_TRIGGERED, this.toString());
                webViewMain.evaluateJavascript("window.showVerifyUI()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, s);
                    }
                });
            }
        }
    }

    public void showOTPFragment(int start, int end) {
        FragmentManager manager = getSupportFragmentManager();
        // This prevents a second dialog from stacking and keeps a dialog off a finishing activity.
        // The flag is set only once show has been called.
        if (!isOTPUIShowing) {
            if (!isFinishing()) {
                otpFragment = new OtpFragment(start, end);
                otpFragment.setOtpFragmentInterface(this);
                otpFragment.setPaymentEventLog(paymentEventLog);
                otpFragment.show(manager, "OtpFragment");
                isOTPUIShowing = true;
            }
        }
    }

    /*
    OTP fragment interface -- start
     */
    @Override
    public void submitOTP(String otp) {
        CLog.d(TAG, "submitOTP called");
        hideActionUI();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // JSONObject.quote turns the OTP into a quoted, escaped JS string literal, so the
            // input 12"3 is passed as "12\"3". hideActionUI runs first, so the dialog is closed
            // before the page handles the code.
            webViewMain.evaluateJavascript("handleOTP(" + JSONObject.quote(otp) + ")", null);
        }
    }
/*
     OTP fragment interface -- end
     */


    @Override
    public void loginTriggered() {
        CLog.d(TAG, "loginTriggered called : ");
        // No customer ID fragment exists when no template was available to show it.
        if (customerIDFragment != null) customerIDFragment.saveDeleteCustId();
    }

    @Override
    public void setCustomerID(String value, String name) {
        CLog.d(TAG, "setCustomerID called : " + name);
        // The web view ignores an empty value and sends nothing to the page.
        webViewMain.setCustomerID(value, name);
    }

    /*
        Cust ID In interface -- start
         */
    @Override
    public void onCustIDValueChange(String value) {
        CLog.d(TAG, "onCustIDValueChange called " + value);
        // The null check covers a value change that arrives before the panel has ever been
        // created.
        if (customerIDFragment != null) customerIDFragment.setCustomerID(value);
    }
/*
        Cust ID In interface -- end
         */


    @Override
    public void showCustIdUI(final String label) {
        // The flag is set before the template check so that hideActionUI always hides the bottom
        // layout, even when this call shows nothing.
        isCustIdUIShowing = true;

        if (!webViewMain.isTemplateAvailable()) {
            return;
        }
        if (!isFinishing()) {
            Handler handler = new Handler();
            // The outer post uses the calling thread's looper, and runOnUiThread then makes sure
            // the view and fragment work runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                            CLog.d(TAG, "showCustIdUI called");
                            FragmentManager manager = getSupportFragmentManager();
                            FragmentTransaction t = manager.beginTransaction();
                            // An existing fragment is reused by its tag so repeated calls never
                            // add a second panel. In either case it is reconfigured with the
                            // current URL, label, preferences, event log and listener.
                            customerIDFragment = (CustomerIDFragment) manager.findFragmentByTag("CustomerIDFragment");
                            if (null == customerIDFragment) {
                                customerIDFragment = new CustomerIDFragment();
                                t.add(R.id.bottom_layout, customerIDFragment, "CustomerIDFragment");
                                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            }
                            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            customerIDFragment.setUrl(webViewMain.getUrl());
                            customerIDFragment.setSdkPreferencesRepository(preferencesRepository);
                            customerIDFragment.setPaymentEventLog(paymentEventLog);
                            customerIDFragment.setCustomerIDScrListener(CFPaymentActivity.this);
                            customerIDFragment.setLabel(label);

                            t.commit();
                            // Inside this Runnable, this is the Runnable itself, not the activity.
                            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.CUST_ID_UI_SHOWN, this.toString());
                        }
                    });
                }
            });
        }
    }
    //CustomerIDFragment.CustomerIDScrListener


    @Override
    public void navFromCustIDScr(String name) {
        CLog.d(TAG, "navFromCustIDScr called : " + name);
        webViewMain.loginTriggered(name);
    }


    @Override
    public void openApp(final String app, final String pa) {
        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.WEB_UPI_APP_OPENED, this.toString(), new HashMap<String, String>() {{
            put("appPackage", app);
        }});

        Intent upiPayIntent = new Intent();
        upiPayIntent.setAction(Intent.ACTION_VIEW);
        upiPayIntent.setData(Uri.parse(pa));
        PackageManager pm = getPackageManager();
        // Only activities that handle the pa URI through ACTION_VIEW are searched. The first one
        // whose package equals app is launched by explicit class name. If app is not among them,
        // nothing starts and no result is delivered.
        List<ResolveInfo> activities = pm.queryIntentActivities(upiPayIntent, 0);
        boolean appFound = false;
        ResolveInfo appToLaunch = null;
        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo.activityInfo.packageName.equals(app)) {
                appFound = true;
                appToLaunch = resolveInfo;
                break;
            }
        }
        if (appFound) {
            upiPayIntent.setClassName(appToLaunch.activityInfo.packageName,
                    appToLaunch.activityInfo.name);
            // The request code must match the check in onActivityResult, which triggers the page's
            // verification UI.
            startActivityForResult(upiPayIntent, 9901);
        }
    }

}
