/*
 * Maps error code strings to constants by exact name, turning anything unrecognised, null
 * included, into unknown.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum ErrorCode {
    upi_id_invalid,
    phone_ineligible,
    card_not_supported,
    card_holder_name_invalid,
    action_cancelled,
    unknown;

    public static ErrorCode getCode(String code) {
        try {
            return ErrorCode.valueOf(code);
        } catch (Exception e) {
            return ErrorCode.unknown;
        }
    }
}
