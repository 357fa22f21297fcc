/*
 * Binds OrderRequest to the config path, with "ConfigRequest" as both identifier and description.
 */
package com.cashfree.pg.ui.hidden.network.request;

import com.cashfree.pg.ui.hidden.utils.URLConstants;

import java.util.concurrent.ExecutorService;

/**
 * GETs an order's checkout config.
 */
public class ConfigRequest extends OrderRequest {
    public ConfigRequest(ExecutorService executorService) {
        super("ConfigRequest", URLConstants.CONFIG_PATH, executorService);
    }
}
