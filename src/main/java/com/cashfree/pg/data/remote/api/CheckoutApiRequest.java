/*
 * Each instance serves a single call: post sets the connectivity check and a listener, then
 * executes on a shared cached pool. The listener turns every outcome other than success into one
 * error message: an error body, a cancellation, no network or failed retries. That message, like
 * the success body, is posted to a Handler on the main looper. A null listener drops its outcome.
 */
package com.cashfree.pg.data.remote.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.POSTApi;
import com.cashfree.pg.network.ResponseListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One form POST to a checkout API through the library's HTTPS client. Its outcome reaches the
 * listeners on the main thread, which the screens' handlers need.
 */
class CheckoutApiRequest extends NetworkRequest {

    /**
     * Shared by every request; its threads end once idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Kept only so getDescription can return the name the caller chose.
     */
    private final String name;

    CheckoutApiRequest(String name) {
        super(name, ContentType.FORM_URL_ENCODED, new POSTApi(), EXECUTOR);
        this.name = name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    /**
     * Without a context the network is taken as connected; a request that cannot connect still
     * ends in the error listener.
     */
    void post(Context context, String url, final Map<String, String> params, final APISuccessListener success, final APIErrorListener error) {
        // Made for each post and bound to the main looper, whatever thread post runs on.
        final Handler main = new Handler(Looper.getMainLooper());
        // A lambda over the context, run whenever the library performs its check rather than once
        // when post is called.
        setNetworkChecks(() -> context == null || NetworkConnectivityUtil.isNetworkConnected(context));
        setResponseListener(new ResponseListener() {
            public void onStart() {
            }

            public void onError(byte[] response) {
                // The error body is passed on as text, e.g. the server's JSON error, rather than a
                // fixed message.
                fail(new String(response, StandardCharsets.UTF_8));
            }

            public void onResponse(byte[] response) {
                // Decoded on the worker thread; only the listener call is posted to the main
                // thread.
                String body = new String(response, StandardCharsets.UTF_8);
                if (success != null) {
                    main.post(() -> success.onSuccess(body));
                }
            }

            public void onFinish() {
            }

            public void onRequestCancelled() {
                fail("Request cancelled");
            }

            public void onNetworkNotConnected() {
                fail("No internet connection");
            }

            public void onErrorAfterRetry() {
                fail("Unable to reach the server");
            }

            private void fail(String message) {
                if (error != null) {
                    main.post(() -> error.onError(message));
                }
            }
        });
        // Both conversions read the caller's map itself; toJSON copies it into a new JSONObject
        // each time it is called.
        execute(url, new IConversion() {
            public JSONObject toJSON() {
                return new JSONObject(params);
            }

            public Map<String, String> toMap() {
                return params;
            }
        });
    }
}
