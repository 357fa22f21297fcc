/*
 * Reads back the id of the order kept in the SDK's preferences, under the key "orderId". The class
 * has a private constructor, so it is only used through its static method.
 */
package com.cashfree.pg.utils;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;

/**
 * Reads the fields of a checkout response from the stored order.
 */
public final class CFResponseGenerator {

    private CFResponseGenerator() {
    }

    /**
     * The stored order's id, or null when no order is stored.
     */
    public static String getOrderId(SDKPreferencesRepository preferencesRepository) {
        return preferencesRepository.getPref("orderId", null);
    }
}
