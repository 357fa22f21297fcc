/*
 * WebView subclass that builds and loads the checkout form and calls functions in the page's
 * scripts. loadPaymentForm reads an HTML template from a raw resource, fills its format slots with
 * the endpoint and with hidden inputs built from the order map, and loads the result as data.
 * templateAvailable, set through the static setTemplateAvailable, gates the activity's OTP and
 * customer-ID panels. paymentEventLog must be set before loginTriggered or setCustomerID run,
 * because both log through it.
 */
package com.cashfree.pg.ui.web_checkout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import com.cashfree.pg.R;
import com.cashfree.pg.data.model.PaymentEventLog;
import com.cashfree.pg.utils.ApiConstants;
import com.cashfree.pg.utils.CLog;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

class CFWebView extends WebView {

    private static final String TAG = "CFWebView";

    public CFWebView(Context context) {
        super(context);
    }

    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CFWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public static final String HIDE_HEADER = "hideHeader";
    public static final String HIDE_HEADER_TRUE = "1";
    public static final String APP_VERSION = "appVersion";

    public static final String CF_PAYMENT_JS_INTERFACE = "PaymentJSInterface";
    /**
     * Order keys that start with this prefix are left out of the form.
     */
    public static final String FB = "_fb";

    public String baseUrl = "";
    public String currentUrl = "";
    public boolean templateAvailable;
    public PaymentEventLog paymentEventLog;

    public static void loadPaymentForm(CFWebView poseidonWebView, HashMap<String, String> orderDetails) {
        String ENDPOINT;
        // Only an exact "PROD" stage selects the production endpoint. Any other value, or a
        // missing stage, uses the test endpoint.
        if ("PROD".equals(orderDetails.get("stage"))) {
            ENDPOINT = poseidonWebView.getContext().getText(R.string.endpoint_prod).toString();
        } else {
            ENDPOINT = poseidonWebView.getContext().getText(R.string.endpoint_test).toString();
        }

        InputStream formStream = poseidonWebView.getResources().openRawResource(R.raw.cashfree_pay_form);
        StringBuilder form = new StringBuilder();
        try (BufferedReader breader = new BufferedReader(new InputStreamReader(formStream))) {
            String line;
            // readLine drops line endings, so the template lines are joined with no separator
            // between them.
            while ((line = breader.readLine()) != null) {
                form.append(line);
            }
        } catch (IOException e) {
            // keep whatever part of the form was read
        }

        StringBuilder formData = new StringBuilder();

        for (String key : orderDetails.keySet()) {
            if (!key.startsWith(FB)) {
                // Values are HTML-escaped, e.g. a&b is sent as a&amp;b, and a null value becomes
                // "null". Keys are inserted as they are.
                formData.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", key,
                        TextUtils.htmlEncode(String.valueOf(orderDetails.get(key)))));
            }
        }

        // hideHeader=1 and a fixed appVersion are always appended after the order fields.
        formData.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", HIDE_HEADER, HIDE_HEADER_TRUE));

        formData.append(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", APP_VERSION, "1.7.28"));
        // The template's first format slot receives the endpoint and the second receives the
        // inputs. Any literal percent sign in the template must therefore be written as %%, or
        // String.format fails.
        form = new StringBuilder(String.format(form.toString(), ENDPOINT, formData.toString()));
        Log.d(TAG, "Form " + form);
        poseidonWebView.loadDataWithBaseURL("", form.toString(), "text/html", Xml.Encoding.UTF_8.name(), "");
    }

    public boolean isTemplateAvailable() {
        Log.d(TAG, "actionTemplateAvailable :" + templateAvailable);
        return templateAvailable;
    }

    /**
     * Static setter that returns the value it stored.
     */
    public static boolean setTemplateAvailable(CFWebView poseidonWebView, boolean templateAvailable) {
        poseidonWebView.templateAvailable = templateAvailable;
        return templateAvailable;
    }

    public void loginTriggered(String name) {
        paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.NB_LOGIN_TRIG, this.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // JSONObject.quote makes the name a quoted, escaped JS string literal.
            String s = " loginTriggered(" + JSONObject.quote(name) + ");";
            CLog.d(TAG, s);
            this.evaluateJavascript(s, null);
        }
    }

    public void setCustomerID(String value, String default_id) {
        // An empty value sends nothing to the page and logs nothing. Below API 19 the call also
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !value.isEmpty()) {
            String s = " handleCustId('" + default_id + "');";
            CLog.d(TAG, s);
            paymentEventLog.addEvent(ApiConstants.PAYMENT_EVENTS.SET_SAVED_CUST_ID, this.toString());
            this.evaluateJavascript(" handleCustId(" + JSONObject.quote(value) + ", " + JSONObject.quote(default_id) + ");", null);
        }
    }

    public void setPaymentEventLog(PaymentEventLog paymentEventLog) {
        this.paymentEventLog = paymentEventLog;
    }
}
