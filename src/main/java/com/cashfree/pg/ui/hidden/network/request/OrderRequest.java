/*
 * Issues a JSON GET whose URL is the session's base URL followed by the path, with the session's
 * token filled in. Subclasses supply only the identifier and the path pattern.
 */
package com.cashfree.pg.ui.hidden.network.request;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.ResponseListener;
import com.cashfree.pg.ui.hidden.utils.URLConstants;

import java.util.concurrent.ExecutorService;

/**
 * GETs a view of the session's order, at a path that the order token fills.
 */
abstract class OrderRequest extends NetworkRequest {
    private final String path;

    /**
     * path is a String.format pattern with a slot for the token.
     */
    OrderRequest(String identifier, String path, ExecutorService executorService) {
        super(identifier, ContentType.APPLICATION_JSON, new GETApi(), executorService);
        this.path = path;
    }

    public void execute(CFSession cfSession, INetworkDetails networkDetails, ResponseListener responseListener) {
        // The listener and the network checks are set before the request starts, so the call below
        // runs with them; the body is null because this is a GET.
        setResponseListener(responseListener);
        setNetworkChecks(networkDetails);
        execute(URLConstants.baseUrl(cfSession) + String.format(path, cfSession.getToken()),
                null, networkDetails.getDefaultHeaders());
    }

    @Override
    public String getDescription() {
        return getIdentifier();
    }
}
