package com.cashfree.pg.ui.hidden.network;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.network.ResponseListener;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.network.request.ConfigRequest;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Bridges a ConfigRequest to an IConfigResponseListener and caches the raw config body on success.
 */
public class ConfigRequestHandler implements ResponseListener {

    private final ConfigRequest configRequest;

    private final CFDropCheckoutPayment cfDropCheckoutPayment;

    private IConfigResponseListener configResponseListener;

    public static ConfigRequestHandler GET(CFDropCheckoutPayment cfDropCheckoutPayment, ExecutorService executorService) {
        return new ConfigRequestHandler(cfDropCheckoutPayment, executorService);
    }

    private ConfigRequestHandler(CFDropCheckoutPayment cfDropCheckoutPayment, ExecutorService executorService) {
        this.cfDropCheckoutPayment = cfDropCheckoutPayment;
        configRequest = new ConfigRequest(executorService);
    }

    public void cancel() {
        configRequest.cancel();
    }

    public void execute(INetworkDetails networkDetails,
                        IConfigResponseListener configResponseListener) {
        // Stored before the request starts so that callbacks arriving during execution find a
        // listener.
        this.configResponseListener = configResponseListener;
        configRequest.execute(this.cfDropCheckoutPayment.getCfSession(),
                networkDetails,
                this);
    }

    @Override
    public void onRequestCancelled() {
    }

    /**
     * Parses the error body and reports it; reports a null error if the body can't be parsed.
     *
     * @param responseBytes - byte array obtained from the API
     */
    @Override
    public void onError(byte[] responseBytes) {
        try {
            // The bytes are decoded with the platform default charset.
            String responseString = new String(responseBytes);
            CFLoggerService.getInstance().e("ConfigRequestHandler", "onError : " + responseString);
            JSONObject responseJSON = new JSONObject(responseString);
            configResponseListener.onFailure(CFUtil.getResponseFromError(responseJSON));
        } catch (Exception e) {
            CFLoggerService.getInstance().e("ConfigRequestHandler", "onError : " + e.getMessage());
            // A body that is not JSON, or that getResponseFromError cannot map, still produces a
            // failure callback, with a null error.
            configResponseListener.onFailure(null);
        }
    }

    @Override
    public void onNetworkNotConnected() {
        // Reports loss of connectivity through the same failure path, using a synthetic
        // no-internet error.
        configResponseListener.onFailure(CFUtil.getResponseFromError(CFUtil.getNoInternetJSON()));
    }

    @Override
    public void onErrorAfterRetry() {
        configResponseListener.onFailure(null);
    }

    /**
     * Caches the raw config, then maps it to a {@link ConfigResponse} and passes it to the listener.
     *
     * @param responseBytes - byte array obtained from the API
     */
    @Override
    public void onResponse(byte[] responseBytes) {
        try {
            String responseString = new String(responseBytes);
            // The raw body is cached before parsing, so it is stored even when ConfigResponse.GET
            // throws.
            CFUIPersistence.getInstance().setConfigData(responseString);
            ConfigResponse cfOrderResponse = ConfigResponse.GET(new JSONObject(responseString));
            configResponseListener.onSuccess(cfOrderResponse);
        } catch (Exception e) {
            CFLoggerService.getInstance().e("ConfigRequestHandler", "onResponse : " + e.getMessage());
            // A body that cannot be read as a config is reported as a failure with a null error.
            configResponseListener.onFailure(null);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
