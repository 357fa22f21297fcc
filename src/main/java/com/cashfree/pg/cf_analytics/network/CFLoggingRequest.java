/*
 * Uploads an SDK log as a POST request with a JSON body, through the NetworkRequest base on the
 * given executor. The endpoint is chosen by environment, with the order token appended to the
 * path.
 */
package com.cashfree.pg.cf_analytics.network;

import com.cashfree.pg.cf_analytics.network.request.SDKLogRequest;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.POSTApi;
import com.cashfree.pg.network.ResponseListener;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class CFLoggingRequest extends NetworkRequest {

    public CFLoggingRequest(final ExecutorService executorService) {
        super("CardNetworkRequest", ContentType.APPLICATION_JSON, new POSTApi(), executorService);
    }

    @Override
    public String getDescription() {
        return "CFLoggingRequest";
    }

    /**
     * The checks and listener are set before the base execute starts, so this call reports to the
     * given listener. The token must be stored under "orderToken" in connectionProperties.
     */
    public void execute(final SDKLogRequest sdkLogRequest, final Map<String, String> connectionProperties, final ResponseListener responseListener, final INetworkChecks networkChecks) {
        setNetworkChecks(networkChecks);
        setResponseListener(responseListener);
        super.execute(getURL(connectionProperties.get("orderToken"), sdkLogRequest.getEnvironment()), sdkLogRequest, connectionProperties);
    }

    /**
     * Only the exact string "SANDBOX" selects the test host; any other environment value goes to
     * the production host.
     */
    public String getURL(final String orderToken, final String environment) {
        if (environment.equals("SANDBOX")) {
            return "https://payments-test.cashfree.com/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/" + orderToken;
        } else {
            return "https://payments.cashfree.com/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/" + orderToken;
        }
    }
}
