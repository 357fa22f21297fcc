/*
 * Test helper that posts the payer's decision as one form field to the given page and returns
 * where the request ended. The page must be an https URL, because the connection is cast to
 * HttpsURLConnection. The body is written and its stream closed before the response code is
 * checked and the URL is read.
 */
package com.cashfree.pg;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The payer's side of a payment: the bank, wallet or provider page, or the UPI app, where the payer
 * approves or declines it.
 */
public final class Payer {

    private Payer() {
    }

    /** Submits the payer's decision on the page; returns the page the browser lands on. */
    public static String decide(String page, boolean approve) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(page).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The whole body is result=success when approving and result=failure otherwise,
            // encoded as UTF-8.
            out.write(("result=" + (approve ? "success" : "failure")).getBytes(StandardCharsets.UTF_8));
        }
        // Any code but 200 fails the calling test with an AssertionError.
        assertEquals(200, connection.getResponseCode());
        // Read after the response, so it is the connection's URL once the response is in.
        return connection.getURL().toString();
    }
}
