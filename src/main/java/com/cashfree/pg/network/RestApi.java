/*
 * Base for the GET and POST calls. It holds the timeouts and the cancel flag that makeApiCall and
 * cancelOngoingCall share across threads. It also gives subclasses the steps they call in order:
 * the connectivity check before the first attempt, request logging before sending, reading a whole
 * stream into bytes, response logging before the listener is told, and cancel logging. Subclasses
 * supply getTAG, which labels every log line.
 */
package com.cashfree.pg.network;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.logger.CFLoggerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class RestApi {
    /**
     * Both timeouts come from BuildConfig, where the read timeout equals the connect timeout of
     * 10000 ms.
     */
    static final int CF_DEFAULT_READ_TIMEOUT =  BuildConfig.CF_DEFAULT_READ_TIMEOUT;
    static final int CF_DEFAULT_CONNECTION_TIMEOUT =  BuildConfig.CF_DEFAULT_CONNECTION_TIMEOUT;
    /**
     * Written by cancelOngoingCall's thread and read by makeApiCall's loop, hence volatile.
     */
    volatile boolean isCancelled = false;

    public abstract void makeApiCall(String url, ContentType contentType, Map<String, String> headers, IConversion body, INetworkChecks networkChecker, ResponseListener responseListener);

    public abstract void cancelOngoingCall();

    /**
     * Reads to end of stream in 1024-byte chunks. A read failure is logged and the bytes read so
     * far are returned, so a null stream gives an empty array. The stream is closed here.
     */
    byte[] getResponseArray(InputStream stream) throws IOException {
        ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
                outPutStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().e(getTAG(), e.getMessage());
        } finally {
            if (stream != null) {
                stream.close();
            }
            outPutStream.close();
        }
        return outPutStream.toByteArray();
    }

    abstract String getTAG();

    /**
     * Returns true after sending onNetworkNotConnected and then onFinish, so callers must return
     * without finishing again.
     */
    boolean isNetworkCheckInvalid(INetworkChecks networkChecker,
                                  ResponseListener responseListener) {
        if (!networkChecker.isNetworkConnected()) {
            responseListener.onNetworkNotConnected();
            responseListener.onFinish();
            return true;
        }
        return false;
    }

    protected void logApiRequest(String url, ContentType contentType, IConversion bodyMap, HttpsURLConnection httpsURLConnection, MethodType methodType) {
        CFLoggerService.getInstance().d(getTAG(), String.format("--> %s %s", methodType.name(), url));
        Map<String, List<String>> header = httpsURLConnection.getRequestProperties();
        String value;
        // Each header is logged as "key: value". A key with several values logs them as a
        // bracketed list such as [a, b], and keys with no values are skipped.
        for (String key : header.keySet()) {
            List<String> hValue = header.get(key);
            if (hValue.size() != 0) {
                if (hValue.size() > 1) {
                    value = Arrays.toString(header.get(key).toArray());
                } else value = hValue.get(0);
                CFLoggerService.getInstance().d(getTAG(), String.format("%s: %s", key, value));
            }
        }
        try {
            // GET sends its body as the query string, so only other methods log a body; an
            // encoding error is logged rather than failing the request.
            if (bodyMap != null && methodType != MethodType.GET) {
                String body = new String(contentType.getTypeInterface().encodeData(bodyMap));
                CFLoggerService.getInstance().d(getTAG(), String.format("Body: %s", body));
            }
        } catch (Exception e) {
            CFLoggerService.getInstance().d(getTAG(), e.getMessage());
        }
        CFLoggerService.getInstance().d(getTAG(), "--> END " + methodType.name());
    }

    /**
     * getResponseMessage can throw IOException before the caller reaches onResponse or onError, in
     * which case the caller treats the attempt as failed.
     */
    void logApiResponse(String url, byte[] response, int code, HttpsURLConnection httpsURLConnection, MethodType methodType) throws IOException {
        CFLoggerService.getInstance().d(getTAG(), String.format("<-- %s %s %s", code, httpsURLConnection.getResponseMessage(), url));
        Map<String, List<String>> header = httpsURLConnection.getHeaderFields();
        String value;
        for (String key : header.keySet()) {
            List<String> hValue = header.get(key);
            if (hValue.size() != 0) {
                if (hValue.size() > 1) {
                    value = Arrays.toString(header.get(key).toArray());
                } else value = hValue.get(0);
                CFLoggerService.getInstance().d(getTAG(), String.format("%s: %s", key, value));
            }
        }
        // The bytes are decoded with the platform default charset for the log only.
        CFLoggerService.getInstance().d(getTAG(), String.format("Response Body: %s", new String(response)));
        CFLoggerService.getInstance().d(getTAG(), "<-- END HTTP");
    }

    /**
     * Marks the request as ended and then cancelled, matching the arrows of the request and
     * response logs.
     */
    void logCancelApi(String url, MethodType methodType) {
        CFLoggerService.getInstance().d(getTAG(), "--> END " + methodType.name());
        CFLoggerService.getInstance().d(getTAG(), String.format("<-- %s %s", "Cancelled", url));
    }
}
