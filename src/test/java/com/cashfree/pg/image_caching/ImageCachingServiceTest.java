/*
 * Checks ImageCachingService against StandInServer: a miss downloads and stores the image, a hit
 * reads the database, putImage and storeImage fill the cache ahead of time, and optimizeService
 * trims it. The service and ImageCachingDatabase share one single-thread executor, so drain() can
 * wait for every database task queued so far by submitting an empty task and waiting on it.
 * Downloads are counted from the server's request log, and rows are read straight from the SQLite
 * table through ImageCachingDatabaseHelper.
 */
package com.cashfree.pg.image_caching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.image_caching.database.ImageCachingDatabaseHelper;
import com.cashfree.pg.network.NetworkConnectivityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImageCachingServiceTest {

    /**
     * Prefix of every icon URL in these tests; downloads() cuts the host part off it to match
     * logged request paths.
     */
    private static final String ICONS = "https://payments.cashfree.com/order/icons/";

    private StandInServer server;
    private Context context;
    private ExecutorService executor;
    private ImageCachingService service;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        executor = Executors.newSingleThreadExecutor();
        // Passing this executor to the service is what lets drain() wait on its database work.
        ImageCachingService.initialize(context, () -> NetworkConnectivityUtil.isNetworkConnected(context), executor);
        service = ImageCachingService.getInstance();
    }

    /** The image bytes, or null when the fetch failed. */
    private byte[] fetch(String url) throws Exception {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        service.getImage(url, new ImageResponse() {
            @Override public void onImageFetchSuccess(byte[] imageBytes) { result.complete(imageBytes); }
            @Override public void onImageFetchFailure() { result.complete(null); }
        });
        // Completes from whichever callback fires first; the bytes can arrive before the row is
        // written, so drain() follows.
        byte[] bytes = result.get(20, TimeUnit.SECONDS);
        drain();
        return bytes;
    }

    /** Waits until the tasks queued on the single database thread so far have run. */
    private void drain() throws Exception {
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private long downloads(String url) {
        // Logged request paths carry no host, so the host prefix is cut off before counting.
        String path = url.substring("https://payments.cashfree.com".length());
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    private static byte[] icon(String path) throws Exception {
        // Expected bytes come from stubs/icons under the working directory.
        return Files.readAllBytes(new File("stubs/icons/" + path).toPath());
    }

    /**
     * Opens its own helper on the same context and reads one column of every row, without going
     * through the service.
     */
    private List<Long> rows(String column) {
        List<Long> values = new ArrayList<>();
        SQLiteDatabase db = new ImageCachingDatabaseHelper(context).getReadableDatabase();
        try (Cursor cursor = db.query(ImageCachingDatabaseHelper.IMAGES_TABLE_NAME, new String[]{column}, null, null, null, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getLong(0));
        }
        return values;
    }

    @Test
    public void missDownloadsAndStoresThenHitReadsTheCache() throws Exception {
        String url = ICONS + "netbanking/hdfc.png";
        long before = downloads(url);

        assertArrayEquals(icon("netbanking/hdfc.png"), fetch(url));
        // The first fetch is a miss and adds exactly one download.
        assertEquals(before + 1, downloads(url));

        assertArrayEquals(icon("netbanking/hdfc.png"), fetch(url));
        // The second fetch leaves the count at before + 1, so it was served from the cache.
        assertEquals(before + 1, downloads(url));
    }

    @Test
    public void unknownImageFailsAndIsNotStored() throws Exception {
        assertNull(fetch(ICONS + "wallets/none.png"));
        // A failed download leaves the table empty.
        assertTrue(rows(ImageCachingDatabaseHelper.COLUMN_ID).isEmpty());
    }

    @Test
    public void putImageIsServedWithoutDownload() throws Exception {
        byte[] bytes = {1, 2, 3};
        // Any string works as a key, not only an HTTPS URL; once drain() returns the row exists,
        // and fetch serves it without the network.
        service.putImage("upi:/com.example.upi", bytes);
        drain();

        assertArrayEquals(bytes, fetch("upi:/com.example.upi"));
    }

    @Test
    public void storeImageDownloadsOnlyWhatIsMissingThenCompletes() throws Exception {
        String cached = ICONS + "upi.png", missing = ICONS + "wallets/paytm.png", unknown = ICONS + "wallets/none.png";
        fetch(cached);
        long cachedBefore = downloads(cached);
        CountDownLatch complete = new CountDownLatch(1);

        // Of the three URLs, the cached one is not downloaded again, the unknown one fails, and
        // the missing one is downloaded and stored, giving two rows; the completion runnable must
        // fire within twenty seconds.
        service.storeImage(List.of(cached, unknown, missing), complete::countDown);

        assertTrue(complete.await(20, TimeUnit.SECONDS));
        drain();
        assertEquals(cachedBefore, downloads(cached));
        assertEquals(2, rows(ImageCachingDatabaseHelper.COLUMN_ID).size());
        long paytmDownloads = downloads(missing);
        // Fetching the newly stored image adds no download.
        assertArrayEquals(icon("wallets/paytm.png"), fetch(missing));
        assertEquals(paytmDownloads, downloads(missing));
    }

    @Test
    public void optimizeDropsExpiredRowsThenKeepsTheFiftyLatestAccessed() throws Exception {
        ImageCachingDatabase database = new ImageCachingDatabase(context, executor);
        long now = System.currentTimeMillis() / 1000;
        // One row 31 days old, then 55 rows accessed from now - 55 to now - 1.
        database.addImage("old", new byte[]{0}, now - 31L * 24 * 60 * 60);
        for (int i = 0; i < 55; i++) database.addImage("image" + i, new byte[]{1}, now - 55 + i);
        drain();

        // Dropping the expired row leaves 55; keeping the 50 latest drops now - 55 to now - 51,
        // leaving now - 50 to now - 1, so every timestamp is at least now - 50.
        service.optimizeService();
        drain();

        List<Long> accessed = rows(ImageCachingDatabaseHelper.COLUMN_ACCESSED_TIMESTAMP);
        assertEquals(50, accessed.size());
        assertTrue(accessed.stream().allMatch(t -> t >= now - 50));
    }
}
