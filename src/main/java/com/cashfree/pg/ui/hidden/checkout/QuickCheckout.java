/*
 * Keeps the saved quick payment methods as a list with the most recent first, and stores it as
 * JSON. addPaymentMode puts a method at the front and drops earlier copies of it. toJSON writes
 * the list under quickPaymentModes, and fromJSONObject appends the stored entries. Loading into a
 * non-empty instance therefore adds to what is already there.
 */
package com.cashfree.pg.ui.hidden.checkout;

import com.cashfree.pg.core.api.state.PaymentMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment methods the payer paid with before, offered first on the next checkout.
 */
public class QuickCheckout {

    /**
     * Index 0 is the most recent method, and the getter returns this live list.
     */
    private final List<QuickPaymentMode> quickPaymentModes = new ArrayList<>();

    public List<QuickPaymentMode> getQuickPaymentModes() {
        return quickPaymentModes;
    }

    /**
     * A method saved before is moved to the front instead of being added twice.
     */
    public void addPaymentMode(QuickPaymentMode quickPaymentMode) {
        // Walks backwards, so removing at i does not shift entries that are still to be checked.
        for (int i = quickPaymentModes.size() - 1; i >= 0; i--) {
            QuickPaymentMode saved = quickPaymentModes.get(i);
            // Two entries match when mode, code and id are equal; phone, name and icons do not
            // count. String.valueOf turns a null id into "null", so two null ids match.
            if (saved.paymentMode == quickPaymentMode.paymentMode && saved.code == quickPaymentMode.code
                    && String.valueOf(saved.id).equals(String.valueOf(quickPaymentMode.id))) {
                quickPaymentModes.remove(i);
            }
        }
        // Adding NB 5 to [UPI a, NB 5] removes the old entry at index 1 and gives [NB 5, UPI a];
        // then adding a new CARD gives [CARD, NB 5, UPI a].
        quickPaymentModes.add(0, quickPaymentMode);
    }

    public JSONObject toJSON() {
        JSONArray modes = new JSONArray();
        // Entries are written in list order, so the most recent method is still first after a
        // reload.
        for (QuickPaymentMode mode : quickPaymentModes) modes.put(mode.toJSON());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("quickPaymentModes", modes);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    public void fromJSONObject(JSONObject jsonObject) {
        JSONArray modes = jsonObject.optJSONArray("quickPaymentModes");
        // A missing array leaves the list as it is; stored entries go after any entries already
        // held.
        for (int i = 0; modes != null && i < modes.length(); i++) {
            QuickPaymentMode mode = new QuickPaymentMode();
            mode.fromJSONObject(modes.optJSONObject(i));
            quickPaymentModes.add(mode);
        }
    }

    /**
     * One saved method; only its mode, code and id identify it, and the rest is display data.
     */
    public static class QuickPaymentMode {
        private PaymentMode paymentMode;
        private String iconURL;
        private int code;
        private String id;
        private String phone;
        private String name;
        /**
         * Held in memory only, and null on every entry read back by fromJSONObject.
         */
        private String base64Icon;

        public PaymentMode getPaymentMode() {
            return paymentMode;
        }

        public void setPaymentMode(PaymentMode paymentMode) {
            this.paymentMode = paymentMode;
        }

        public String getIconURL() {
            return iconURL;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBase64Icon() {
            return base64Icon;
        }

        public void setBase64Icon(String base64Icon) {
            this.base64Icon = base64Icon;
        }

        /**
         * The app's icon is not kept: it is read again from the installed app.
         */
        JSONObject toJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("paymentMode", paymentMode.name());
                jsonObject.put("iconURL", iconURL);
                jsonObject.put("code", code);
                jsonObject.put("id", id);
                jsonObject.put("phone", phone);
                jsonObject.put("name", name);
            } catch (JSONException ignored) {
            }
            return jsonObject;
        }

        void fromJSONObject(JSONObject jsonObject) {
            // An absent mode reads as NOT_DECIDED, and an unknown mode name makes valueOf throw.
            paymentMode = PaymentMode.valueOf(jsonObject.optString("paymentMode", PaymentMode.NOT_DECIDED.name()));
            iconURL = jsonObject.optString("iconURL", null);
            // A missing code reads as 0 and missing strings as null, since toJSON leaves null
            // strings out.
            code = jsonObject.optInt("code");
            id = jsonObject.optString("id", null);
            phone = jsonObject.optString("phone", null);
            name = jsonObject.optString("name", null);
        }
    }
}
