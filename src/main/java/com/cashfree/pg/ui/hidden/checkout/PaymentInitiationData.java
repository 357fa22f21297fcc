/*
 * Mutable record of the payer's choice, filled through setters once the mode is set, and
 * round-tripped through JSON. The JSON keys match the field names, and fromJSONObject overwrites
 * every field. Reading back a toJSON result therefore restores the same values.
 */
package com.cashfree.pg.ui.hidden.checkout;

import com.cashfree.pg.core.api.state.PaymentMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the payer chose to pay with: the mode, and the bank code, UPI id or app, provider, phone,
 * name and image that go with it. Kept while the payment is verified.
 */
public class PaymentInitiationData {
    private PaymentMode paymentMode;
    /**
     * Zero until set, and zero again after reading JSON that has no code.
     */
    private int code;
    private String id;
    private String phoneNo;
    private String name;
    private String imageURL;
    private String imageRawData;
    /**
     * False unless set.
     */
    private boolean saveMethod;

    public PaymentInitiationData(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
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

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getImageRawData() {
        return imageRawData;
    }

    public void setImageRawData(String imageRawData) {
        this.imageRawData = imageRawData;
    }

    public boolean isSaveMethod() {
        return saveMethod;
    }

    public void setSaveMethod(boolean saveMethod) {
        this.saveMethod = saveMethod;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("paymentMode", paymentMode.name());
            jsonObject.put("code", code);
            // JSONObject.put with a null value removes the key, so unset strings are left out of
            // the JSON rather than written as null.
            jsonObject.put("id", id);
            jsonObject.put("phoneNo", phoneNo);
            jsonObject.put("name", name);
            jsonObject.put("imageURL", imageURL);
            jsonObject.put("imageRawData", imageRawData);
            jsonObject.put("saveMethod", saveMethod);
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    public void fromJSONObject(JSONObject jsonObject) {
        // A missing mode reads as NOT_DECIDED, and a name that is not a PaymentMode makes valueOf
        // throw IllegalArgumentException.
        paymentMode = PaymentMode.valueOf(jsonObject.optString("paymentMode", PaymentMode.NOT_DECIDED.name()));
        // Missing keys read as 0 and false, matching a fresh object's defaults.
        code = jsonObject.optInt("code");
        // The null fallback keeps absent strings null rather than empty, so the round trip returns
        // them unchanged.
        id = jsonObject.optString("id", null);
        phoneNo = jsonObject.optString("phoneNo", null);
        name = jsonObject.optString("name", null);
        imageURL = jsonObject.optString("imageURL", null);
        imageRawData = jsonObject.optString("imageRawData", null);
        saveMethod = jsonObject.optBoolean("saveMethod");
    }
}
