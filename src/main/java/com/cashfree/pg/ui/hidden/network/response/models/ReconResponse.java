/*
 * Reads a recon JSON object into the order id and a transaction state, falling back to PENDING.
 */
package com.cashfree.pg.ui.hidden.network.response.models;

import com.cashfree.pg.core.api.state.TxnState;

import org.json.JSONObject;

/**
 * The status of the order's latest payment.
 */
public class ReconResponse {
    private final String orderId;
    private final TxnState txStatus;

    private ReconResponse(JSONObject recon) {
        orderId = recon.optString("orderId");
        TxnState status;
        try {
            // The status is upper-cased before the lookup, so "success" gives SUCCESS; a missing
            // key gives "", and both that and an unknown name throw IllegalArgumentException,
            // which is read as PENDING.
            status = TxnState.valueOf(recon.optString("txStatus").toUpperCase());
        } catch (IllegalArgumentException e) {
            status = TxnState.PENDING;
        }
        txStatus = status;
    }

    public static ReconResponse GET(JSONObject recon) {
        return new ReconResponse(recon);
    }

    public String getOrderId() {
        return orderId;
    }

    public TxnState getTxStatus() {
        return txStatus;
    }
}
