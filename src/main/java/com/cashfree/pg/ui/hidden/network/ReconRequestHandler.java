package com.cashfree.pg.ui.hidden.network;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.network.ResponseListener;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.network.request.ReconRequest;
import com.cashfree.pg.ui.hidden.network.response.models.ReconResponse;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Bridges a ReconRequest to an IReconResponseListener. Only onError and onResponse reach the
 * listener; the other callbacks are no-ops.
 */
public class ReconRequestHandler implements ResponseListener {

    private final ReconRequest reconRequest;

    private final CFDropCheckoutPayment cfDropCheckoutPayment;

    private IReconResponseListener reconResponseListener;

    public static ReconRequestHandler GET(CFDropCheckoutPayment cfDropCheckoutPayment, ExecutorService executorService) {
        return new ReconRequestHandler(cfDropCheckoutPayment, executorService);
    }

    private ReconRequestHandler(CFDropCheckoutPayment cfDropCheckoutPayment, ExecutorService executorService) {
        this.cfDropCheckoutPayment = cfDropCheckoutPayment;
        reconRequest = new ReconRequest(executorService);
    }

    public void cancel() {
        reconRequest.cancel();
    }

    public void execute(INetworkDetails networkDetails,
                        IReconResponseListener reconResponseListener) {
        // Stored before the request starts so that callbacks arriving during execution find a
        // listener.
        this.reconResponseListener = reconResponseListener;
        reconRequest.execute(this.cfDropCheckoutPayment.getCfSession(),
                networkDetails,
                this);
    }

    @Override
    public void onRequestCancelled() {
    }

    /**
     * Reports a failure to the listener, if one is set.
     *
     * @param responseBytes - byte array obtained from the API
     */
    @Override
    public void onError(byte[] responseBytes) {
        if (reconResponseListener != null) {
            reconResponseListener.onFailure();
        }
    }

    @Override
    public void onNetworkNotConnected() {
    }

    @Override
    public void onErrorAfterRetry() {
    }

    /**
     * Maps the response to a {@link ReconResponse} and passes it to the listener, if one is set.
     *
     * @param responseBytes - byte array obtained from the API
     */
    @Override
    public void onResponse(byte[] responseBytes) {
        try {
            String responseString = new String(responseBytes);
            ReconResponse cfOrderResponse = ReconResponse.GET(new JSONObject(responseString));
            if (reconResponseListener != null) {
                reconResponseListener.onSuccess(cfOrderResponse);
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e("ConfigRequestHandler", "onResponse : " + e.getMessage());
            // A body that is not a recon answer is reported as a failure.
            if (reconResponseListener != null) {
                reconResponseListener.onFailure();
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
