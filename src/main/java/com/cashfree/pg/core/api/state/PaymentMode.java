/*
 * Payment methods; CFPersistence stores the chosen one by its constant name.
 */
package com.cashfree.pg.core.api.state;

public enum PaymentMode {
    CARD, EMI_CARD, NET_BANKING, UPI_COLLECT, UPI_INTENT, QR_CODE, WALLET, PAY_LATER, NOT_DECIDED
}
