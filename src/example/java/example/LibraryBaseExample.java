/*
 * Exercises the library's networking and image cache against StandInServer. CreateOrder is a
 * NetworkRequest on a single-thread executor that POSTs a JSON order with the merchant's headers.
 * Its listener completes a future, so the test blocks until one terminal callback fires. The image
 * cache, given the same connectivity check and executor, is asked twice for one icon. The number
 * of requests the server recorded is printed last.
 */
package example;

import android.content.Context;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.image_caching.ImageResponse;
import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.network.NetworkRequest;
import com.cashfree.pg.network.POSTApi;
import com.cashfree.pg.network.ResponseListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The library's base as an app uses it, against the stand-in server: an HTTPS POST through the
 * client, then an icon through the image cache, twice.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryBaseExample {

    /** The app's own request: an order created on its backend. */
    static final class CreateOrder extends NetworkRequest {
        CreateOrder(ExecutorService executor) {
            // Registers the request under a name, with a JSON content type, the POST method and
            // the executor it runs on.
            super("createOrder", ContentType.APPLICATION_JSON, new POSTApi(), executor);
        }

        void send(IConversion order, Map<String, String> headers) {
            // The order's IConversion and the headers travel with the URL into the base class's
            // execute.
            execute("https://sandbox.cashfree.com/pg/orders", order, headers);
        }

        @Override
        public String getDescription() {
            return "CreateOrder";
        }
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // One thread serves both the request and the image cache, so their work runs one after the
        // other.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        CompletableFuture<String> created = new CompletableFuture<>();
        CreateOrder createOrder = new CreateOrder(executor);
        // The connectivity check is a lambda, so it is evaluated when the library calls it, not
        // once here.
        createOrder.setNetworkChecks(() -> NetworkConnectivityUtil.isNetworkConnected(context));
        // Every terminal outcome completes the same future with a label; a CompletableFuture keeps
        // only the first, so get returns whichever came first.
        createOrder.setResponseListener(new ResponseListener() {
            @Override public void onStart() { System.out.println("POST /pg/orders: started"); }
            @Override public void onError(byte[] bytes) { created.complete("error " + new String(bytes, StandardCharsets.UTF_8)); }
            @Override public void onResponse(byte[] bytes) { created.complete(new String(bytes, StandardCharsets.UTF_8)); }
            @Override public void onFinish() { }
            @Override public void onRequestCancelled() { created.complete("cancelled"); }
            @Override public void onNetworkNotConnected() { created.complete("offline"); }
            @Override public void onErrorAfterRetry() { created.complete("failed after retries"); }
        });
        JSONObject order = new JSONObject().put("order_amount", "149.00").put("customer_phone", "9999999999");
        createOrder.send(new IConversion() {
            // Only toJSON carries the order; toMap is empty.
            @Override public JSONObject toJSON() { return order; }
            @Override public Map<String, String> toMap() { return Map.of(); }
        }, Map.of("x-client-id", "merchant", "x-client-secret", "secret"));
        // Waits up to 30 seconds and throws TimeoutException if no callback completed the future.
        System.out.println("POST /pg/orders: " + created.get(30, TimeUnit.SECONDS));

        ImageCachingService.initialize(context, () -> NetworkConnectivityUtil.isNetworkConnected(context), executor);
        // The same URL is requested twice, so the labels name the expected source of each fetch.
        for (String attempt : new String[]{"first (downloaded)", "second (from the cache)"}) {
            CompletableFuture<String> image = new CompletableFuture<>();
            ImageCachingService.getInstance().getImage("https://payments.cashfree.com/order/icons/upi.png", new ImageResponse() {
                // Success reports only the byte count, which should match between the two
                // attempts.
                @Override public void onImageFetchSuccess(byte[] imageBytes) { image.complete(imageBytes.length + " bytes"); }
                @Override public void onImageFetchFailure() { image.complete("failed"); }
            });
            System.out.println("icon upi.png, " + attempt + ": " + image.get(30, TimeUnit.SECONDS));
        }
        // Counts every request the server recorded during this run.
        System.out.println("requests the server received: " + StandInServer.start().requests().size());
    }
}
