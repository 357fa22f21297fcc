/*
 * Exercises NetworkRequest through a small subclass, Request, whose listener records each callback
 * name in order and counts down a latch on onFinish. run() calls execute, waits up to thirty
 * seconds for the finish, then pauses briefly so a second onFinish would show in the events list.
 * Tests compare that list with what StandInServer received: content type, headers and decoded
 * parameters for JSON POST, form POST and GET bodies. They also cover the HTTP error path, the
 * offline path that sends nothing, exhausted retries and cancellation during retries.
 */
package com.cashfree.pg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cashfree.pg.base.IConversion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private static final String ORDERS = "https://sandbox.cashfree.com/pg/orders";
    /**
     * Client id and secret headers; a POST without them is answered with an authentication error,
     * as httpErrorGoesToOnErrorWithTheErrorBody shows.
     */
    private static final Map<String, String> CREDENTIALS = new HashMap<>();

    static {
        CREDENTIALS.put("x-client-id", "merchant");
        CREDENTIALS.put("x-client-secret", "secret");
    }

    private StandInServer server;
    private Context context;

    /** A request as a caller of the library writes one: a subclass that names its content type and method. */
    static final class Request extends NetworkRequest {
        /**
         * A thread-safe list, since the listener is called from the request's executor while the
         * test thread reads it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        /**
         * Volatile so the body written by onResponse or onError is visible to the test thread once
         * the latch opens.
         */
        volatile String body;

        Request(ContentType contentType, RestApi api) {
            // Each Request runs on its own single-thread executor.
            super("test", contentType, api, Executors.newSingleThreadExecutor());
            setResponseListener(new ResponseListener() {
                @Override public void onStart() { events.add("start"); }
                @Override public void onError(byte[] bytes) { events.add("error"); body = new String(bytes, StandardCharsets.UTF_8); }
                @Override public void onResponse(byte[] bytes) { events.add("response"); body = new String(bytes, StandardCharsets.UTF_8); }
                @Override public void onFinish() { events.add("finish"); finished.countDown(); }
                @Override public void onRequestCancelled() { events.add("cancelled"); }
                @Override public void onNetworkNotConnected() { events.add("offline"); }
                @Override public void onErrorAfterRetry() { events.add("retriesExhausted"); }
            });
        }

        Request run(String url, IConversion body, Map<String, String> headers) throws InterruptedException {
            execute(url, body, headers);
            assertTrue("no onFinish", finished.await(30, TimeUnit.SECONDS));
            Thread.sleep(100); // a second onFinish would come right after the first
            return this;
        }

        @Override
        public String getDescription() {
            return "test request";
        }
    }

    /**
     * Takes keys and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException. Null values stay in the map so tests can show the request
     * leaves them out.
     */
    static IConversion body(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return new IConversion() {
            @Override public JSONObject toJSON() { return new JSONObject(map); }
            @Override public Map<String, String> toMap() { return map; }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    private Request request(ContentType contentType, RestApi api) {
        Request request = new Request(contentType, api);
        // The check reads the context's ConnectivityManager, so offlineMakesNoAttempt can switch
        // the network off through its shadow.
        request.setNetworkChecks(() -> NetworkConnectivityUtil.isNetworkConnected(context));
        return request;
    }

    private StandInServer.Request lastReceived() {
        List<StandInServer.Request> received = server.requests();
        // The last request in the server's log, taken as this test's own since each run waits for
        // its finish.
        return received.get(received.size() - 1);
    }

    @Test
    public void postsJsonBodyWithHeadersAndReadsTheResponse() throws Exception {
        Request request = request(ContentType.APPLICATION_JSON, new POSTApi())
                .run(ORDERS, body("order_amount", "10.5", "customer_phone", "9999999999"), CREDENTIALS);

        // A successful call reports exactly start, response, finish, in that order.
        assertEquals(List.of("start", "response", "finish"), request.events);
        JSONObject order = new JSONObject(request.body);
        // The response is the created order, reflecting the posted amount and with the phone
        // nested under customer_details.
        assertEquals(10.5, order.getDouble("order_amount"), 0);
        assertEquals("9999999999", order.getJSONObject("customer_details").getString("customer_phone"));
        StandInServer.Request received = lastReceived();
        assertEquals("application/json", received.headers.get("content-type"));
        assertEquals("merchant", received.headers.get("x-client-id"));
    }

    @Test
    public void postsFormBodyEncoded() throws Exception {
        Request request = request(ContentType.FORM_URL_ENCODED, new POSTApi())
                .run(ORDERS, body("order_amount", "7", "customer_email", "a+b@shop.example", "order_note", null), CREDENTIALS);

        assertEquals(List.of("start", "response", "finish"), request.events);
        StandInServer.Request received = lastReceived();
        assertEquals("application/x-www-form-urlencoded", received.headers.get("content-type"));
        // The + in the email survives encoding and decoding, and the null-valued order_note is
        // absent from the sent parameters.
        assertEquals(Map.of("order_amount", "7", "customer_email", "a+b@shop.example"), received.params());
    }

    @Test
    public void getTurnsTheBodyIntoAQueryEncodedOnce() throws Exception {
        Request request = request(ContentType.APPLICATION_JSON, new GETApi())
                .run("https://payments.cashfree.com/order/icons/upi.png?old=1", body("path", "a/b c", "mail", "x@y.example", "none", null),
                        Collections.emptyMap());

        assertEquals(List.of("start", "response", "finish"), request.events);
        // The received parameters are exactly path and mail: neither old=1 from the URL nor the
        // null-valued none is among them, and the slash, space and @ decode back to their original
        // form, which double encoding would break.
        assertEquals(Map.of("path", "a/b c", "mail", "x@y.example"), lastReceived().params());
    }

    @Test
    public void httpErrorGoesToOnErrorWithTheErrorBody() throws Exception {
        Request request = request(ContentType.APPLICATION_JSON, new POSTApi())
                .run(ORDERS, body("order_amount", "10"), Collections.emptyMap());

        // With no credentials the server refuses; onError gets the error body, of type
        // authentication_error, and onFinish still follows.
        assertEquals(List.of("start", "error", "finish"), request.events);
        assertEquals("authentication_error", new JSONObject(request.body).getString("type"));
    }

    @Test
    public void offlineMakesNoAttempt() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the check report offline; no request reaches the
        // server and onFinish still fires.
        shadowOf(manager).setActiveNetworkInfo(null);
        int before = server.requests().size();

        Request request = request(ContentType.APPLICATION_JSON, new GETApi())
                .run("https://payments.cashfree.com/order/icons/upi.png", null, Collections.emptyMap());

        assertEquals(List.of("start", "offline", "finish"), request.events);
        assertEquals(before, server.requests().size());
    }

    @Test
    public void failingAttemptsAreRetriedThenReportedOnce() throws Exception {
        // http:// is not HTTPS: every attempt fails before connecting
        long start = System.currentTimeMillis();
        Request request = request(ContentType.APPLICATION_JSON, new POSTApi())
                .run("http://sandbox.cashfree.com/pg/orders", body("order_amount", "1"), CREDENTIALS);

        assertEquals(List.of("start", "retriesExhausted", "finish"), request.events);
        long waited = System.currentTimeMillis() - start;
        // Only one retriesExhausted is reported, and the elapsed time must be at least
        // DEFAULT_RETRIES times DEFAULT_WAIT_TIME_IN_MILLI.
        assertTrue("waited " + waited, waited >= BuildConfig.DEFAULT_RETRIES * BuildConfig.DEFAULT_WAIT_TIME_IN_MILLI);
    }

    @Test
    public void cancelEndsTheRetriesWithOneFinish() throws Exception {
        Request request = request(ContentType.APPLICATION_JSON, new GETApi());
        // Same failing http scheme and no headers, so the request is still retrying when cancel
        // comes half a second later; the result is cancelled and a single finish, with no
        // retriesExhausted.
        request.execute("http://payments.cashfree.com/order/icons/upi.png", null);
        Thread.sleep(500);
        request.cancel();
        assertTrue(request.finished.await(10, TimeUnit.SECONDS));
        Thread.sleep(100);

        assertEquals(List.of("start", "cancelled", "finish"), request.events);
    }
}
