/*
 * Builds a wallet icon URL in the wallets folder, using the constant's stored file name when the
 * key names a constant (jio gives jiomoney).
 */
package com.cashfree.pg.ui.hidden.utils;

public enum WalletImageUrl {
    freecharge("freecharge"),
    mobikwik("mobikwik"),
    ola("ola"),
    jio("jiomoney"),
    airtel("airtelmoney"),
    phonepe("phonepe"),
    paytm("paytm"),
    amazon("amazonpay");

    private final String key;

    WalletImageUrl(String key) {
        this.key = key;
    }

    public static String getUrlFromKey(String key) {
        try {
            WalletImageUrl url = WalletImageUrl.valueOf(key);
            return "https://payments.cashfree.com/order/icons/wallets/" + url.key + ".png";
        } catch (Exception e) {
            // Unknown keys keep the raw key as the file name.
            return "https://payments.cashfree.com/order/icons/wallets/" + key + ".png";
        }
    }
}
