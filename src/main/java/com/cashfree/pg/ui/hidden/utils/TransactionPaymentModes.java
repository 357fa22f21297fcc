/*
 * Names the transaction payment modes as enum constants; valueOf on Wallet and Paypal needs their
 * exact mixed casing.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum TransactionPaymentModes {
    DEBIT_CARD,
    CREDIT_CARD,
    PREPAID_CARD,
    CORPORATE_CREDIT_CARD,
    CREDIT_CARD_EMI,
    DEBIT_CARD_EMI,
    Wallet,
    NET_BANKING,
    UPI,
    Paypal,
    PAY_LATER,
    CARDLESS_EMI,
    BANK_TRANSFER,
    SBC_CREDIT_CARD,
    SBC_DEBIT_CARD,
    SBC_EMANDATE,
    SBC_UPI
}
