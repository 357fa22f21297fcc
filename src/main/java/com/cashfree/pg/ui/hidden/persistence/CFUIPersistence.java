/*
 * Stores checkout session state as strings in EncodedPreferences and rebuilds objects from them. A
 * process-wide instance is created by initialize and read by getInstance, which returns null until
 * initialize has run. Each setter turns its value into a string under a fixed key, and each getter
 * parses it back, falling back to null, a default object or false when the stored text is missing
 * or cannot be parsed. The checkout payment goes through ConversionUtils, so its stored format is
 * the one getJsonString writes and getCFNativeCheckoutPayment reads.
 */
package com.cashfree.pg.ui.hidden.persistence;

import android.content.Context;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.base.persistence.EncodedPreferences;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.ui.hidden.utils.ConversionUtils;

import org.json.JSONObject;

public class CFUIPersistence {

    protected final EncodedPreferences encodedPreferences;

    //Keys used for Persistence logic
    private final String CONFIG_DATA = "config_data";
    private final String CHECKOUT_PAYMENT = "checkout_payment";
    private final String PAYMENT_INITIATION_DATA = "payment_initiation_data";
    private final String QUICK_CHECKOUT_DATA = "quick_checkout_data";
    private final String QUICK_CHECKOUT_SHOWN = "quick_checkout_shown";

    protected CFUIPersistence(Context context, String masterKey) {
        encodedPreferences = new EncodedPreferences(context, masterKey);
    }

    private static CFUIPersistence INSTANCE;

    public static CFUIPersistence getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new instance over the same preference name and replaces the previous one.
     */
    public static synchronized void initialize(Context context) {
        INSTANCE = new CFUIPersistence(context, "cf_ui_session");
    }

    public void clearTransactionalData() {
        // Quick-checkout data is not in this list, so it survives between transactions while the
        // shown flag is reset.
        encodedPreferences.clearKeys(new String[]{CONFIG_DATA, CHECKOUT_PAYMENT, PAYMENT_INITIATION_DATA, QUICK_CHECKOUT_SHOWN});
    }

    public CFDropCheckoutPayment getCheckoutPayment() {
        return ConversionUtils.getCFNativeCheckoutPayment(encodedPreferences.getString(CHECKOUT_PAYMENT));
    }

    public ConfigResponse getConfigData() {
        try {
            // Any failure, including missing stored text or a parse error inside
            // ConfigResponse.GET, is printed and yields null; ConfigRepo treats null as no cached
            // config.
            return ConfigResponse.GET(new JSONObject(encodedPreferences.getString(CONFIG_DATA)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public PaymentInitiationData getPaymentInitiationData() {
        // Starts from a NOT_DECIDED object so callers get a usable value even when nothing has
        // been stored yet.
        PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.NOT_DECIDED);
        try {
            paymentInitiationData.fromJSONObject(new JSONObject(encodedPreferences.getString(PAYMENT_INITIATION_DATA)));
        } catch (Exception e) {
            CFLoggerService.getInstance().d("CFUIPersistence", e.getMessage());
        }
        return paymentInitiationData;
    }

    public QuickCheckout getQuickCheckoutData() {
        QuickCheckout quickCheckout = new QuickCheckout();
        try {
            quickCheckout.fromJSONObject(new JSONObject(encodedPreferences.getString(QUICK_CHECKOUT_DATA)));
        } catch (Exception e) {
            CFLoggerService.getInstance().d("CFUIPersistence", e.getMessage());
        }
        return quickCheckout;
    }

    public boolean getQuickCheckoutShown() {
        String quickCheckoutShown = encodedPreferences.getString(QUICK_CHECKOUT_SHOWN);
        try {
            // parseBoolean returns false for null or any text other than "true" in any letter
            // case, so an unset flag reads as false.
            return Boolean.parseBoolean(quickCheckoutShown);
        } catch (Exception e) {
            return false;
        }
    }






    public void setCheckoutPayment(CFDropCheckoutPayment checkoutPayment) {
        encodedPreferences.putString(CHECKOUT_PAYMENT, ConversionUtils.getJsonString(checkoutPayment));
    }

    public void setConfigData(String configData) {
        encodedPreferences.putString(CONFIG_DATA, configData);
    }

    public void setPaymentInitiationData(PaymentInitiationData paymentInitiationData) {
        encodedPreferences.putString(PAYMENT_INITIATION_DATA, paymentInitiationData.toJSON().toString());
    }

    public void setQuickCheckoutData(QuickCheckout quickCheckout) {
        encodedPreferences.putString(QUICK_CHECKOUT_DATA, quickCheckout.toJSON().toString());
    }

    public void setQuickCheckoutShown(boolean quickCheckoutShown) {
        encodedPreferences.putString(QUICK_CHECKOUT_SHOWN, String.valueOf(quickCheckoutShown));
    }
}
