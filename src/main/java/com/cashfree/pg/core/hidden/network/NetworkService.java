/*
 * Keeps one process-wide sender for payment requests: initialize builds it and getInstance returns
 * it, or null before the first initialize. Each payment gets its own PaymentNetworkRequest, which
 * stays in liveRequests from just before sending until its onFinish, so cancelAllRequest can reach
 * every request still under way. The listener decodes the raw response bytes as JSON and routes
 * start, success, failure and connectivity outcomes to the BasePaymentHandler's onStart,
 * onResponse and onError. The CFPaymentService cancelled flag is checked when an outcome arrives.
 */
package com.cashfree.pg.core.hidden.network;

import com.cashfree.pg.core.BuildConfig;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.CFPaymentService;
import com.cashfree.pg.core.hidden.payment.handler.BasePaymentHandler;
import com.cashfree.pg.core.hidden.payment.model.request.InitiatePaymentRequest;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.POSTApi;
import com.cashfree.pg.network.ResponseListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Sends payment requests to the payment server's order pay API, and hands each answer to the
 * request's handler as JSON on the executor's thread. Answers that arrive after the payment was
 * cancelled are dropped.
 */
public final class NetworkService {

    /**
     * Replaced rather than reused by each initialize call.
     */
    private static NetworkService INSTANCE;

    /**
     * Runs the network I/O of every request this instance creates.
     */
    private final ExecutorService executorService;
    /**
     * Supplies both the connectivity check run before sending and the default headers sent with
     * each request.
     */
    private final INetworkDetails networkDetails;
    /**
     * Copy-on-write, so cancelAllRequest can iterate while onFinish removes entries at the same
     * time without a ConcurrentModificationException.
     */
    private final List<NetworkRequest> liveRequests = new CopyOnWriteArrayList<>();

    private NetworkService(ExecutorService executorService, INetworkDetails networkDetails) {
        this.executorService = executorService;
        this.networkDetails = networkDetails;
    }

    /**
     * Must run before getInstance is used; a second call swaps in a new instance, and requests
     * tracked by the old one are no longer reachable through getInstance.
     */
    public static void initialize(ExecutorService executorService, INetworkDetails networkDetails) {
        INSTANCE = new NetworkService(executorService, networkDetails);
    }

    public static NetworkService getInstance() {
        return INSTANCE;
    }

    /**
     * The UPI intent and wallet code entry points take exactly the same path as
     * makePaymentRequest.
     */
    public void makeUPIIntentPaymentRequest(InitiatePaymentRequest request, BasePaymentHandler handler) {
        makePaymentRequest(request, handler);
    }

    public void makeWalletCodePaymentRequest(InitiatePaymentRequest request, BasePaymentHandler handler) {
        makePaymentRequest(request, handler);
    }

    /**
     * Builds a fresh request for each call, so two payments never share a listener or a
     * liveRequests entry.
     */
    public void makePaymentRequest(InitiatePaymentRequest request, BasePaymentHandler handler) {
        PaymentNetworkRequest networkRequest = new PaymentNetworkRequest(executorService);
        networkRequest.setNetworkChecks(networkDetails);
        networkRequest.setResponseListener(new ResponseListener() {
            @Override
            public void onStart() {
                handler.onStart();
            }

            @Override
            public void onResponse(byte[] bytes) {
                // The flag is read when the answer arrives, not when the request was sent, so a
                // cancel any time before this point keeps the handler from being called.
                if (isCancelled()) return;
                JSONObject response = toJSON(bytes);
                // A body that does not parse, e.g. an HTML page, becomes an error, so
                // handler.onResponse only ever receives a JSON object.
                if (response == null) handler.onError(CFUtil.getFailedResponse("the server's answer is not JSON"));
                else handler.onResponse(response);
            }

            @Override
            public void onError(byte[] bytes) {
                if (isCancelled()) return;
                JSONObject error = toJSON(bytes);
                // The server's own JSON error body is passed through unchanged; only a body that
                // is not JSON is replaced with a generic failure.
                handler.onError(error == null ? CFUtil.getFailedResponse("payment request failed") : error);
            }

            @Override
            public void onNetworkNotConnected() {
                // Unlike the other outcomes, this one is delivered without checking the cancelled
                // flag.
                handler.onError(CFUtil.getNoInternetJSON());
            }

            @Override
            public void onErrorAfterRetry() {
                if (!isCancelled()) handler.onError(CFUtil.getFailedResponse("payment request failed"));
            }

            @Override
            public void onRequestCancelled() {
            }

            @Override
            public void onFinish() {
                // Removing each request here keeps liveRequests limited to requests still under
                // way.
                liveRequests.remove(networkRequest);
            }
        });
        // Added before send, so a cancelAllRequest that runs while the request is starting can
        // still cancel it.
        liveRequests.add(networkRequest);
        // Any environment other than PRODUCTION, null included, goes to the sandbox URL, since the
        // enum is compared with ==.
        String baseUrl = request.getEnvironment() == CFSession.Environment.PRODUCTION ? BuildConfig.PRODUCTION_URL : BuildConfig.SANDBOX_URL;
        networkRequest.send(baseUrl + "orders/pay", request, networkDetails);
    }

    public void cancelAllRequest() {
        // Iterates a snapshot of the list taken when the loop begins.
        for (NetworkRequest request : liveRequests) request.cancel();
        liveRequests.clear();
    }

    private static boolean isCancelled() {
        // With no CFPaymentService instance, nothing counts as cancelled and every outcome is
        // delivered.
        return CFPaymentService.getInstance() != null && CFPaymentService.getInstance().isCancelled;
    }

    private static JSONObject toJSON(byte[] bytes) {
        try {
            // Bytes are read as UTF-8; any failure, including a null array or a body that is a
            // JSON array rather than an object, gives null.
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always a JSON POST, run on the executor given to NetworkService.
     */
    private static final class PaymentNetworkRequest extends NetworkRequest {
        PaymentNetworkRequest(ExecutorService executorService) {
            super("PaymentRequest", ContentType.APPLICATION_JSON, new POSTApi(), executorService);
        }

        /**
         * The network details are used here only for their default headers; the connectivity check
         * was set separately through setNetworkChecks.
         */
        void send(String url, InitiatePaymentRequest request, INetworkDetails networkDetails) {
            execute(url, request, networkDetails.getDefaultHeaders());
        }

        @Override
        public String getDescription() {
            return "PaymentNetworkRequest";
        }
    }
}
