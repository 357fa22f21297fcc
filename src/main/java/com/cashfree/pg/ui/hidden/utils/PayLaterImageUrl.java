/*
 * Builds the icon URL for a pay-later provider key. getUrlFromKey looks the key up as a constant
 * name, picks a folder and file extension per constant, and uses the constant's stored key as the
 * file name, which can differ from the constant's name.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum PayLaterImageUrl {
    lazypay("lazypay"),
    olapostpaid("olapostpaid"),
    flexipay("hdfc"),
    kotak("kotak"),
    zestmoney("zestmoney");

    private final String key;

    PayLaterImageUrl(String key) {
        this.key = key;
    }

    public static String getUrlFromKey(String key) {
        try {
            // valueOf matches exact, case-sensitive constant names; an unknown or null key throws,
            // and the catch below handles it.
            PayLaterImageUrl url = PayLaterImageUrl.valueOf(key);
            switch (url) {
                case lazypay:
                case olapostpaid:
                    return "https://payments.cashfree.com/order/icons/paylater/" + url.key + ".jpg";
                case flexipay:
                case kotak:
                    return "https://payments.cashfree.com/order/icons/netbanking/" + url.key + ".png";
                case zestmoney:
                    return "https://payments.cashfree.com/order/icons/" + url.key + ".png";
                default:
                    return "https://payments.cashfree.com/order/icons/paylater/" + url.key + ".png";
            }
        } catch (Exception e) {
            // Any key that is not a constant name falls back to the wallets folder, using the raw
            // key as the file name.
            return "https://payments.cashfree.com/order/icons/wallets/" + key + ".png";
        }
    }
}
