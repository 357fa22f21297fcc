/*
 * Each brand is a regular expression matched against the whole string, plus an optional logo
 * resource.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.ui.R;

import java.util.regex.Pattern;

/**
 * Card brands by the leading digits of the number, so that a number being typed is recognised as
 * soon as its prefix tells. The first match wins.
 */
public enum CardType {
    VISA("^4\\d*$", R.drawable.cf_ic_visa),
    /**
     * Mastercard needs two digits: "5" alone matches only UNKNOWN, while "55" matches MASTERCARD.
     */
    MASTERCARD("^(5[1-5]|2[2-7])\\d*$", R.drawable.cf_ic_mastercard),
    RU_PAY("^(508|60|81|82)\\d*$", R.drawable.cf_ic_rupay),
    DISCOVER("^(6011|64[4-9]|65)\\d*$", R.drawable.cf_ic_discover),
    AMEX("^3[47]\\d*$", R.drawable.cf_ic_amex),
    DINERS_CLUB("^3(0[0-5]|[68])\\d*$", R.drawable.cf_ic_diners),
    /**
     * "35" reaches JCB because AMEX needs 34 or 37, and DINERS_CLUB needs 300-305, 36 or 38.
     */
    JCB("^35\\d*$", R.drawable.cf_ic_jcb),
    MAESTRO("^(5018|5020|5038|6304|6759|676[1-3])\\d*$", R.drawable.cf_ic_maestro),
    /**
     * UNKNOWN takes any non-empty run of digits and EMPTY takes only "", so a string holding a
     * space or a dash matches neither.
     */
    UNKNOWN("^\\d+$", null),
    EMPTY("^$", null);

    private final Pattern pattern;
    private final Integer frontResource;

    CardType(String pattern, Integer frontResource) {
        this.pattern = Pattern.compile(pattern);
        this.frontResource = frontResource;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * The brand's logo, or null for a number of no known brand.
     */
    public Integer getFrontResource() {
        return frontResource;
    }
}
