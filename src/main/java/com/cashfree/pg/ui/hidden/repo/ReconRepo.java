/*
 * Fetches reconciliation data for a drop checkout payment through a ReconRequestHandler run on the
 * given executor. getReconData records the handler as the current one so cancel can stop it,
 * supplies headers and connectivity through an INetworkDetails, and forwards the outcome through a
 * wrapping listener. Unlike the config fetch, there is no cached fallback: a failure always
 * reaches the caller as onFailure.
 */
package com.cashfree.pg.ui.hidden.repo;

import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.network.IReconResponseListener;
import com.cashfree.pg.ui.hidden.network.ReconRequestHandler;
import com.cashfree.pg.ui.hidden.network.response.models.ReconResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ReconRepo {

    private final ExecutorService executorService;
    private ReconRequestHandler reconRequestHandler;
    private final INetworkChecks networkChecks;

    public ReconRepo(ExecutorService executorService, INetworkChecks networkChecks) {
        this.executorService = executorService;
        this.networkChecks = networkChecks;
    }

    /**
     * Same header set as the config request: a fixed api-version header from the JSON literal and
     * an x-request-id from the session token and environment name. The session must be non-null on
     * the payment.
     */
    private Map<String, String> getHeaders(CFDropCheckoutPayment cfDropCheckoutPayment) {
        HashMap<String, String> headers = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject("{\"x-api-version\":\"2021-05-21\"}");
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, jsonObject.getString(key));
            }
        } catch (JSONException ignored) {
        }
        headers.put("x-request-id", CFUtil.getRequestId(cfDropCheckoutPayment.getCfSession().getToken(), cfDropCheckoutPayment.getCfSession().getCFEnvironment().name()));
        return headers;
    }

    public void cancel() {
        if (reconRequestHandler != null) {
            reconRequestHandler.cancel();
        }
    }

    public void getReconData(CFDropCheckoutPayment cfDropCheckoutPayment, IReconResponseListener reconResponseListener) {
        ReconRequestHandler handler = ReconRequestHandler.GET(cfDropCheckoutPayment, executorService);
        // Replaces any previous handler, so a cancel issued from now on targets only this request
        // and an earlier one is no longer reachable.
        reconRequestHandler = handler;

        INetworkDetails getNetworkDetails = new INetworkDetails() {
            @Override
            public Map<String, String> getDefaultHeaders() {
                // Evaluated when the handler requests headers, not when getReconData is called.
                return getHeaders(cfDropCheckoutPayment);
            }

            @Override
            public boolean isNetworkConnected() {
                return networkChecks.isNetworkConnected();
            }
        };

        // Forwards the result first, then clears the handler, unless a newer request has replaced
        // it, so a cancel after completion is a no-op. A failure carries no error detail.
        IReconResponseListener responseListener = new IReconResponseListener() {
            @Override
            public void onFailure() {
                reconResponseListener.onFailure();
                if (reconRequestHandler == handler) reconRequestHandler = null;
            }

            @Override
            public void onSuccess(ReconResponse data) {
                reconResponseListener.onSuccess(data);
                if (reconRequestHandler == handler) reconRequestHandler = null;
            }
        };

        // The handler field is assigned before execute, so a cancel from this point on is routed
        // to this request.
        handler.execute(getNetworkDetails, responseListener);
    }
}
