/*
 * Holds the API base URLs, the request path templates and the icon base URL, and picks a base URL
 * from a session's environment.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.core.api.CFSession;

public class URLConstants {
    public static final String PRODUCTION_URL = "https://api.cashfree.com/pg/";
    public static final String SANDBOX_URL = "https://sandbox.cashfree.com/pg/";
    /**
     * Each %s takes an order ID; the paths have no leading slash, and both base URLs end in one.
     */
    public static final String CONFIG_PATH = "orders/%s/config";
    public static final String RECON_PATH = "view/recon/%s";

    public static final String IMAGE_URL = "https://payments.cashfree.com/order/icons/";

    public static String baseUrl(CFSession cfSession) {
        // Any environment other than PRODUCTION selects the sandbox URL.
        return cfSession.getCFEnvironment() == CFSession.Environment.PRODUCTION ? PRODUCTION_URL : SANDBOX_URL;
    }
}
