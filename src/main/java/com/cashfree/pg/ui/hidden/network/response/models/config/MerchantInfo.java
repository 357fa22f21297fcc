/*
 * Holds the merchant name read from the config; a missing name reads as "".
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import org.json.JSONObject;

public class MerchantInfo {
    private final String merchantName;

    public MerchantInfo(JSONObject merchant) {
        merchantName = merchant.optString("merchantName");
    }

    public String getMerchantName() {
        return merchantName;
    }
}
