/*
 * Shared helpers for error results and request ids. The three public builders create {status,
 * message, code, type} JSON with status FAILED. getResponseFromError reads such JSON into a
 * CFErrorResponse, and getMapFromCFErrorResponse turns that into a map.
 */
package com.cashfree.pg.core.api.utils;

import android.os.Handler;
import android.os.Looper;

import com.cashfree.pg.core.api.state.TxnState;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class CFUtil {

    private CFUtil() {
    }

    /**
     * The same order token and environment always give the same id, so every part of the library
     * sends one request id for a payment.
     */
    public static String getRequestId(String token, String environmentName) {
        // A name-based UUID built from the bytes of "token:environment"; for example, token "abc"
        // with "SANDBOX" hashes "abc:SANDBOX", and changing either part gives another id.
        return UUID.nameUUIDFromBytes((token + ":" + environmentName).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Reads a server or library error of the shape {status, message, code, type}; missing keys
     * become empty, and a message always exists.
     */
    public static CFErrorResponse getResponseFromError(JSONObject error) {
        // Traced with getCancelledResponse: status FAILED, message "payment cancelled by the
        // user", code "action_cancelled", type "request_failed". An empty object gives FAILED and
        // "payment failed", with empty code and type.
        return new CFErrorResponse(
                error.optString("status", TxnState.FAILED.name()),
                error.optString("message", "payment failed"),
                error.optString("code"),
                error.optString("type"));
    }

    public static Map<String, String> getMapFromCFErrorResponse(CFErrorResponse cfErrorResponse) {
        Map<String, String> map = new HashMap<>();
        map.put("status", cfErrorResponse.getStatus());
        map.put("message", cfErrorResponse.getMessage());
        map.put("code", cfErrorResponse.getCode());
        map.put("type", cfErrorResponse.getType());
        return map;
    }

    public static void runOnUiThread(Runnable runnable) {
        // Always posted, so the runnable runs later even when the caller is already on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static JSONObject getFailedResponse(String message) {
        return error(message, "payment_failed", "request_failed");
    }

    public static JSONObject getNoInternetJSON() {
        return error("no internet connection", "network_error", "network_error");
    }

    public static JSONObject getCancelledResponse() {
        return error("payment cancelled by the user", "action_cancelled", "request_failed");
    }

    private static JSONObject error(String message, String code, String type) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", TxnState.FAILED.name());
            obj.put("message", message);
            obj.put("code", code);
            obj.put("type", type);
        } catch (JSONException ignored) {
        }
        return obj;
    }
}
