/*
 * Lists each validation failure with a fixed message and turns it into a
 * CFInvalidArgumentException for builders to throw. getException builds a new exception on every
 * call and puts the constant's name before the message, so errors can be told apart by their text.
 */
package com.cashfree.pg.core.api.utils;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;

/**
 * The mistakes the payment objects' builders and the payment service check for.
 */
public enum CFError {
    ORDER_TOKEN_MISSING("order token is missing"),
    ORDER_ID_MISSING("order id is missing"),
    ENVIRONMENT_MISSING("environment is missing"),
    SESSION_OBJECT_MISSING("session is missing"),
    INVALID_PAYMENT_OBJECT("payment object is missing or not supported"),
    CARD_NUMBER_MISSING("card number is missing"),
    CARD_EXPIRY_MONTH_MISSING("card expiry month is missing"),
    CARD_EXPIRY_YEAR_MISSING("card expiry year is missing"),
    CARD_CVV_MISSING("card cvv is missing"),
    CARD_OBJECT_MISSING("card is missing"),
    EMI_CARD_OBJECT_MISSING("emi card is missing"),
    EMI_TENURE_INVALID("emi tenure must be above 0"),
    CARD_BANK_NAME_MISSING("card bank name is missing"),
    NET_BANKING_BANK_CODE_INVALID("net banking bank code is missing"),
    NET_BANKING_OBJECT_MISSING("net banking details are missing"),
    UPI_MODE_MISSING("upi mode is missing"),
    UPI_ID_MISSING("upi id, or the upi app's package for an intent, is missing"),
    UPI_OBJECT_MISSING("upi details are missing"),
    WALLET_CHANNEL_MISSING("wallet provider is missing"),
    WALLET_PHONE_MISSING("wallet phone is missing"),
    WALLET_OBJECT_MISSING("wallet details are missing"),
    PAY_LATER_PROVIDER_MISSING("pay later provider is missing"),
    PAY_LATER_PHONE_MISSING("pay later phone is missing"),
    PAY_LATER_OBJECT_MISSING("pay later details are missing"),
    THEME_COLOR_INVALID("theme colour is not a colour");

    /**
     * Only the readable part; getException adds the constant's name in front.
     */
    private final String message;

    CFError(String message) {
        this.message = message;
    }

    public CFInvalidArgumentException getException() {
        // For EMI_TENURE_INVALID, the message is "EMI_TENURE_INVALID: emi tenure must be above 0".
        // The exception is returned, not thrown, so callers write throw in front of the call.
        return new CFInvalidArgumentException(name() + ": " + message);
    }
}
