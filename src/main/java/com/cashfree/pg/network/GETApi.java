/*
 * Performs an HTTPS GET with retries on the calling thread and reports through a ResponseListener.
 * makeApiCall checks connectivity first. It then loops while RetryStrategy allows, building the
 * URL with a query from bodyMap and applying content-type properties and then headers, so a header
 * overrides a property with the same key. A 200–206 body goes to onResponse and any other status's
 * error body goes to onError. Exceptions go to RetryStrategy, while cancelOngoingCall, run from
 * another thread, disconnects the shared connection and sets the flag the loop checks.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GETApi extends RestApi {
    /**
     * Kept in a volatile field so that cancelOngoingCall on another thread sees the connection of
     * the attempt in progress.
     */
    volatile HttpsURLConnection httpsURLConnection = null;

    @Override
    public void makeApiCall(
            String url,
            ContentType contentType,
            Map<String, String> headers,
            IConversion bodyMap, INetworkChecks networkChecker,
            ResponseListener responseListener) {
        // Cleared at the start so an earlier cancel on this instance doesn't stop this call; a
        // cancel arriving later ends the loop on its next pass.
        isCancelled = false;
        responseListener.onStart();
        // The check has already sent onNetworkNotConnected and onFinish, so return without
        // finishing a second time.
        if (isNetworkCheckInvalid(networkChecker, responseListener)) return;

        // Each call gets its own strategy, and only its shouldRetry and errorOccurred decide how
        // many attempts run.
        RetryStrategy retryStrategy = new RetryStrategy();
        while (retryStrategy.shouldRetry()) {
            if (!isCancelled) {
                try {
                    URL apiURL;
                    // bodyMap becomes the query string; without it the URL is opened unchanged.
                    if (bodyMap != null) {
                        apiURL = getURL(url, bodyMap.toMap());
                    } else {
                        apiURL = new URL(url);
                    }
                    httpsURLConnection = (HttpsURLConnection) apiURL.openConnection();
                    httpsURLConnection.setRequestMethod(MethodType.GET.name());
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setConnectTimeout(CF_DEFAULT_CONNECTION_TIMEOUT);
                    httpsURLConnection.setReadTimeout(CF_DEFAULT_READ_TIMEOUT);

                    Map<String, String> requestProperties =
                            contentType.getTypeInterface().getRequestProperties();

                    for (String key : requestProperties.keySet()) {
                        httpsURLConnection.setRequestProperty(
                                key, requestProperties.get(key));
                    }

                    // Headers may be null for GET, unlike POST.
                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            httpsURLConnection.setRequestProperty(
                                    key, headers.get(key));
                        }
                    }
                    logApiRequest(
                            httpsURLConnection.getURL().toString(),
                            contentType, bodyMap, httpsURLConnection, MethodType.GET);
                    int code = httpsURLConnection.getResponseCode();
                    // 200 through 206 count as success: 204 goes to onResponse, while 404 reads
                    // the error stream and goes to onError. Both branches break, so only an
                    // exception leads to another attempt.
                    if (code >= HttpURLConnection.HTTP_OK && code <= HttpURLConnection.HTTP_PARTIAL) {
                        byte[] outPut = getResponseArray(httpsURLConnection.getInputStream());
                        logApiResponse(
                                httpsURLConnection.getURL().toString(),
                                outPut,
                                code,
                                httpsURLConnection,
                                MethodType.GET);
                        responseListener.onResponse(outPut);
                        break;
                    } else {
                        byte[] outPut = getResponseArray(httpsURLConnection.getErrorStream());
                        logApiResponse(
                                httpsURLConnection.getURL().toString(),
                                outPut,
                                code,
                                httpsURLConnection,
                                MethodType.GET);
                        responseListener.onError(outPut);
                        break;
                    }
                } catch (Exception e) {
                    // The exception is logged and reported to the strategy; if errorOccurred
                    // itself throws, the listener gets onErrorAfterRetry.
                    try {
                        CFLoggerService.getInstance().e(getTAG(), e.getMessage());
                        retryStrategy.errorOccurred();
                    } catch (Exception ex) {
                        CFLoggerService.getInstance().e(getTAG(), ex.getMessage());
                        responseListener.onErrorAfterRetry();
                    }

                } finally {
                    // Runs after break as well, so each attempt's connection is disconnected,
                    // successful ones included.
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            } else {
                // Cancelled before this attempt: report it once and leave the loop.
                responseListener.onRequestCancelled();
                break;
            }
        }
        responseListener.onFinish();
    }

    private URL getURL(String url, Map<String, String> attributes)
            throws URISyntaxException, UnsupportedEncodingException, MalformedURLException {
        StringBuilder queryString = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (entry.getValue() != null) {
                if (first) first = false;
                else queryString.append("&");

                queryString.append(entry.getKey()).append("=");
                queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        // The query is already encoded, so it is joined to the URL as it is.
        URI current = new URI(url);
        return new URL(current.getScheme() + "://" + current.getRawAuthority()
                + current.getRawPath() + "?" + queryString);
    }

    /**
     * Runs on another thread; disconnecting can make a blocked connect or read throw, and the flag
     * then sends onRequestCancelled if the loop makes another pass.
     */
    @Override
    public void cancelOngoingCall() {
        if (httpsURLConnection != null) {
            logCancelApi(httpsURLConnection.getURL().toString(), MethodType.GET);
            httpsURLConnection.disconnect();
        }
        isCancelled = true;
    }

    @Override
    String getTAG() {
        return "GETApi";
    }
}
