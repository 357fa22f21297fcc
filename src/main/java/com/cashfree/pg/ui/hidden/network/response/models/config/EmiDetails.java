package com.cashfree.pg.ui.hidden.network.response.models.config;

/**
 * The order's EMI plans; the checkout shows no EMI section, so nothing of them is read.
 */
public class EmiDetails {
}
