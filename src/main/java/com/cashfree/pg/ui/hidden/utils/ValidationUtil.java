/*
 * Checks whether an order can be paid, whether a transaction is final, and whether a UPI address
 * has a valid shape.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.core.api.state.TxnState;

import java.util.regex.Pattern;

public class ValidationUtil {
    /**
     * This is 2–64 word characters, dots or hyphens, optional slashes, then '@' and 2–64 word
     * characters; for example a@bank fails and ab@bank passes.
     */
    private static final String upiVpaRegex = "([\\w.-]{2,64}/*[@][\\w]{2,64})";

    public static boolean isOrderValid(OrderStatus status) {
        return status == OrderStatus.ACTIVE;
    }

    public static boolean isTransactionTerminal(TxnState state) {
        return state == TxnState.CANCELLED || state == TxnState.FAILED || state == TxnState.FAILURE || state == TxnState.SUCCESS;
    }

    public static boolean isUpiVpaValid(String upiVpa) {
        return Pattern.matches(upiVpaRegex, upiVpa);
    }
}
