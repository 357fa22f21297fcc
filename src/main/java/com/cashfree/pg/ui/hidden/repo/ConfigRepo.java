/*
 * Fetches the checkout config over the network for a drop checkout payment, optionally falling
 * back to the config cached in CFUIPersistence when the request fails. Each getConfigData call
 * builds a ConfigRequestHandler and records it as the current handler so cancel can reach it. It
 * hands the handler an INetworkDetails that supplies headers and connectivity on demand. The
 * wrapping listener forwards the outcome to the caller and then drops the recorded handler if it
 * is still the current one.
 */
package com.cashfree.pg.ui.hidden.repo;

import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.network.ConfigRequestHandler;
import com.cashfree.pg.ui.hidden.network.IConfigResponseListener;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepo {

    private final ExecutorService executorService;
    private ConfigRequestHandler configRequestHandler;
    private final INetworkChecks networkChecks;

    public ConfigRepo(ExecutorService executorService, INetworkChecks networkChecks) {
        this.executorService = executorService;
        this.networkChecks = networkChecks;
    }

    /**
     * Builds the api-version header from a fixed JSON literal plus a request id derived from the
     * session token and environment name; the session must be set on the payment or this throws.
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
        if (configRequestHandler != null) {
            configRequestHandler.cancel();
        }
    }

    public void getConfigData(CFDropCheckoutPayment cfDropCheckoutPayment, IConfigResponseListener configResponseListener) {
        // Cache fallback is on by default for this overload.
        getConfigData(cfDropCheckoutPayment, configResponseListener, true);
    }

    public void getConfigData(CFDropCheckoutPayment cfDropCheckoutPayment, IConfigResponseListener configResponseListener, boolean isCacheConfigEnabled) {
        ConfigRequestHandler handler = ConfigRequestHandler.GET(cfDropCheckoutPayment, executorService);
        // Overwrites any earlier handler, so cancel only reaches the most recent request.
        configRequestHandler = handler;

        INetworkDetails getNetworkDetails = new INetworkDetails() {
            @Override
            public Map<String, String> getDefaultHeaders() {
                // Headers are built lazily, each time the handler asks, from the payment captured
                // here.
                return getHeaders(cfDropCheckoutPayment);
            }

            @Override
            public boolean isNetworkConnected() {
                return networkChecks.isNetworkConnected();
            }
        };

        handler.execute(getNetworkDetails, new IConfigResponseListener() {
            @Override
            public void onSuccess(ConfigResponse data) {
                configResponseListener.onSuccess(data);
                // Cleared after the callback, unless a newer request has replaced it, so a later
                // cancel does nothing for a finished request.
                if (configRequestHandler == handler) configRequestHandler = null;
            }

            @Override
            public void onFailure(CFErrorResponse cfErrorResponse) {
                if (!isCacheConfigEnabled) {
                    configResponseListener.onFailure(cfErrorResponse);
                } else {
                    // Requires CFUIPersistence.initialize to have run, since getInstance returns
                    // null before then; a null cached config turns the failure into onFailure with
                    // the original error.
                    ConfigResponse configData = CFUIPersistence.getInstance().getConfigData();
                    if (configData != null) {
                        // A cached config is reported as success, so the caller cannot tell it
                        // from a fresh response.
                        configResponseListener.onSuccess(configData);
                    } else {
                        configResponseListener.onFailure(cfErrorResponse);
                    }
                }
                if (configRequestHandler == handler) configRequestHandler = null;
            }
        });
    }
}
