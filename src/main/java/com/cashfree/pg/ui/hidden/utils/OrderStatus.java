/*
 * Lists the three order states: active, paid and expired.
 */
package com.cashfree.pg.ui.hidden.utils;

public enum OrderStatus {
    ACTIVE,
    PAID,
    EXPIRED
}
