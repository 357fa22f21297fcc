/*
 * Parses the option lists of each mode from the config root: the UPI option from the whole root,
 * and the NB, WALLET and PAY_LATER lists from paymentSettings.paymentModes. Each list keeps the
 * server's order and is built once.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The options of each payment mode, as paymentSettings.paymentModes lists them.
 */
public class PaymentModes {
    private final UPIOption upiOption = new UPIOption();
    private final ArrayList<PaymentOption> netBanking;
    private final ArrayList<PaymentOption> wallet;
    private final ArrayList<PaymentOption> payLater;

    /**
     * Reads from the config's root object, which the UPI option needs whole.
     */
    PaymentModes(JSONObject root) {
        // paymentSettings and paymentModes must both be objects; optJSONObject returns null for a
        // missing one, and the chained call then throws NullPointerException.
        JSONObject paymentModes = root.optJSONObject("paymentSettings").optJSONObject("paymentModes");
        upiOption.fromJSONObject(root);
        netBanking = options(paymentModes.optJSONArray("NB"));
        wallet = options(paymentModes.optJSONArray("WALLET"));
        payLater = options(paymentModes.optJSONArray("PAY_LATER"));
    }

    private static ArrayList<PaymentOption> options(JSONArray array) {
        ArrayList<PaymentOption> options = new ArrayList<>();
        // A missing array gives an empty list, so these list getters never return null.
        for (int i = 0; array != null && i < array.length(); i++) {
            options.add(new PaymentOption(array.optJSONObject(i)));
        }
        return options;
    }

    public UPIOption getUpiOption() {
        return upiOption;
    }

    public ArrayList<PaymentOption> getNetBanking() {
        return netBanking;
    }

    public ArrayList<PaymentOption> getWallet() {
        return wallet;
    }

    public ArrayList<PaymentOption> getPayLater() {
        return payLater;
    }
}
