/*
 * Parses the config's JSON root into order, merchant and payment settings at construction, through
 * the static GET factory. The EMI part is a fresh empty object and is not read from JSON. Each
 * part is built once and shared through getters.
 */
package com.cashfree.pg.ui.hidden.network.response.models;

import com.cashfree.pg.ui.hidden.network.response.models.config.EmiDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentSettings;

import org.json.JSONObject;

/**
 * An order's checkout config: the order, the merchant, and the payment modes with their options.
 */
public class ConfigResponse {
    private final OrderDetails orderDetails;
    private final MerchantInfo merchantInfo;
    private final PaymentSettings paymentSettings;
    private final EmiDetails emiDetails = new EmiDetails();

    /**
     * orderDetails and merchantInfo are required: getJSONObject throws a JSONException if either
     * key is missing or is not an object, and GET passes that exception on. PaymentSettings reads
     * paymentSettings from the same root.
     */
    private ConfigResponse(JSONObject root) throws Exception {
        orderDetails = new OrderDetails(root.getJSONObject("orderDetails"));
        merchantInfo = new MerchantInfo(root.getJSONObject("merchantInfo"));
        paymentSettings = new PaymentSettings(root);
    }

    public static ConfigResponse GET(JSONObject root) throws Exception {
        return new ConfigResponse(root);
    }

    public OrderDetails getOrderDetails() {
        return orderDetails;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public EmiDetails getEmiDetails() {
        return emiDetails;
    }
}
