/*
 * Lists order payment mode codes; each constant name is the code itself.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum OrderDetailsPaymentModes {
    cc,
    dc,
    ccc,
    ppc,
    nb,
    upi,
    paypal,
    paylater
}
