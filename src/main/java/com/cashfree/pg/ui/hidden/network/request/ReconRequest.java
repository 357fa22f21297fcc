/*
 * Binds OrderRequest to the recon path, with "ReconRequest" as both identifier and description.
 */
package com.cashfree.pg.ui.hidden.network.request;

import com.cashfree.pg.ui.hidden.utils.URLConstants;

import java.util.concurrent.ExecutorService;

/**
 * GETs the status of an order's latest payment.
 */
public class ReconRequest extends OrderRequest {
    public ReconRequest(ExecutorService executorService) {
        super("ReconRequest", URLConstants.RECON_PATH, executorService);
    }
}
