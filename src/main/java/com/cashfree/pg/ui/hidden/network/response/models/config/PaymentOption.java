/*
 * Fields are read once from the option's JSON object; a missing string becomes "" and a missing
 * code becomes 0.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import org.json.JSONObject;

/**
 * One bank, wallet or pay later provider an order can be paid with.
 */
public class PaymentOption {
    private final String nick;
    private final String display;
    private final int code;
    private final boolean isActive;
    /**
     * Stays null until setSanitizedName is called; setting null again falls back to the display
     * name.
     */
    private String sanitizedName;

    PaymentOption(JSONObject option) {
        nick = option.optString("nick");
        display = option.optString("display");
        code = option.optInt("code");
        // An option without isActive counts as active.
        isActive = option.optBoolean("isActive", true);
    }

    public String getNick() {
        return nick;
    }

    public String getDisplay() {
        return display;
    }

    public int getCode() {
        return code;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * The display name until a shorter one is set.
     */
    public String getSanitizedName() {
        return sanitizedName != null ? sanitizedName : display;
    }

    public void setSanitizedName(String sanitizedName) {
        this.sanitizedName = sanitizedName;
    }
}
