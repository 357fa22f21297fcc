/*
 * Sends an HTTPS POST with retries on the calling thread and reports through a ResponseListener.
 * After the connectivity check, each attempt opens a fresh connection and applies content-type
 * properties and then headers. It then writes the encoded body and reads the status. A 200–206
 * status goes to onResponse and any other goes to onError; only an exception leads to another
 * attempt through RetryStrategy. cancelOngoingCall, run from another thread, disconnects the
 * shared connection and sets the flag the loop checks.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class POSTApi extends RestApi {
    /**
     * Volatile so that cancelOngoingCall on another thread sees the connection of the current
     * attempt.
     */
    volatile HttpsURLConnection httpsURLConnection = null;

    @Override
    public void makeApiCall(String url, ContentType contentType, Map<String, String> headers, IConversion bodyMap, INetworkChecks networkChecker, ResponseListener responseListener) {
        // Reset per call so that a cancel from an earlier call on this instance has no effect
        // here.
        isCancelled = false;
        responseListener.onStart();
        if (isNetworkCheckInvalid(networkChecker, responseListener)) return;

        RetryStrategy retryStrategy = new RetryStrategy();
        while (retryStrategy.shouldRetry()) {
            if (!isCancelled) {
                try {
                    httpsURLConnection = (HttpsURLConnection) (new URL(url).openConnection());
                    httpsURLConnection.setRequestMethod(MethodType.POST.name());
                    httpsURLConnection.setDoInput(true);
                    // Output must be enabled before getOutputStream is called to write the body.
                    httpsURLConnection.setDoOutput(true);
                    httpsURLConnection.setConnectTimeout(CF_DEFAULT_CONNECTION_TIMEOUT);
                    httpsURLConnection.setReadTimeout(CF_DEFAULT_READ_TIMEOUT);

                    Map<String, String> requestProperties = contentType.getTypeInterface().getRequestProperties();

                    for (String key : requestProperties.keySet()) {
                        httpsURLConnection.setRequestProperty(key, requestProperties.get(key));
                    }

                    // Unlike in GETApi, headers is read without a null check, so callers must pass
                    // a map; NetworkRequest's two-argument execute passes an empty one.
                    for (String key : headers.keySet()) {
                        httpsURLConnection.setRequestProperty(key, headers.get(key));
                    }

                    logApiRequest(url, contentType, bodyMap, httpsURLConnection, MethodType.POST);

                    // The body is written and the stream closed before getResponseCode, which
                    // completes the exchange and returns the status.
                    try (OutputStream os = httpsURLConnection.getOutputStream()) {
                        byte[] input = contentType.getTypeInterface().encodeData(bodyMap);
                        os.write(input, 0, input.length);
                    }
                    int code = httpsURLConnection.getResponseCode();
                    // 200 through 206 count as success; any other status reads the error stream
                    // instead, and both branches end the loop.
                    if (code >= HttpURLConnection.HTTP_OK && code <= HttpURLConnection.HTTP_PARTIAL) {
                        byte[] outPut = getResponseArray(httpsURLConnection.getInputStream());
                        logApiResponse(url, outPut, code, httpsURLConnection, MethodType.POST);
                        responseListener.onResponse(outPut);
                        break;
                    } else {
                        byte[] outPut = getResponseArray(httpsURLConnection.getErrorStream());
                        logApiResponse(url, outPut, code, httpsURLConnection, MethodType.POST);
                        responseListener.onError(outPut);
                        break;
                    }
                } catch (Exception e) {
                    // The failure is logged and counted by the strategy; if errorOccurred throws,
                    // the listener gets onErrorAfterRetry.
                    try {
                        CFLoggerService.getInstance().e(getTAG(), e.getMessage());
                        retryStrategy.errorOccurred();
                    } catch (Exception ex) {
                        CFLoggerService.getInstance().e(getTAG(), ex.getMessage());
                        responseListener.onErrorAfterRetry();
                    }
                } finally {
                    // Also runs after break, so each attempt's connection is disconnected.
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            } else {
                responseListener.onRequestCancelled();
                break;
            }
        }
        responseListener.onFinish();
    }

    /**
     * Disconnecting can interrupt a blocked write or read; the flag then yields onRequestCancelled
     * on the next pass of the loop.
     */
    @Override
    public void cancelOngoingCall() {
        if (httpsURLConnection != null) {
            logCancelApi(httpsURLConnection.getURL().toString(), MethodType.POST);
            httpsURLConnection.disconnect();
        }
        isCancelled = true;
    }

    @Override
    String getTAG() {
        return "POSTApi";
    }
}
