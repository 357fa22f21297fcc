/*
 * Process-wide entry point for the image cache. It owns one database wrapper and one request
 * handler, and forwards each call to them along with the network checks it was initialized with.
 * Reads go through the handler, which serves cached bytes or downloads and stores them. storeImage
 * prefetches a list of URLs, and cleanup trims old and excess rows, with all database work running
 * on the supplied executor.
 */
package com.cashfree.pg.image_caching;

import android.content.Context;

import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.network.INetworkChecks;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class ImageCachingService {

    private final INetworkChecks networkChecks;
    private final ImageCachingDatabase imageCachingDatabase;
    private final ImageRequestHandler imageRequestHandler;

    // --------------------------------------- Singleton code ---------------------------------
    private static ImageCachingService INSTANCE;

    private ImageCachingService(Context context, INetworkChecks networkChecks, ExecutorService executorService) {
        this.imageCachingDatabase = new ImageCachingDatabase(context, executorService);
        this.imageRequestHandler = new ImageRequestHandler();
        this.networkChecks = networkChecks;
    }

    /**
     * Returns null until initialize has run.
     */
    public static ImageCachingService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call replaces the instance, building a new database wrapper and handler around the new
     * executor.
     */
    public synchronized static void initialize(Context context, INetworkChecks networkChecks, ExecutorService executorService) {
        INSTANCE = new ImageCachingService(context, networkChecks, executorService);
    }

    public void getImage(String url, ImageResponse imageResponse) {
        imageRequestHandler.getImage(url, imageResponse, networkChecks, imageCachingDatabase);
    }

    public void optimizeService() {
        imageCachingDatabase.performCleanup();
    }

    public void putImage(String url, byte[] bytes) {
        // Timestamps are stored in whole seconds, matching the expiry arithmetic in the database.
        imageCachingDatabase.addImage(url, bytes, System.currentTimeMillis() / 1000);
    }

    public void storeImage(List<String> urls, ImageStoreResponse response) {
        // Null or empty input completes at once without touching the database.
        if (urls == null || urls.size() == 0) {
            response.onComplete();
            return;
        }

        // Cleanup is only queued on the executor here, so the caller's onComplete can run before
        // it finishes.
        ImageStoreResponse imageStoreResponse = () -> {
            optimizeService();
            response.onComplete();
        };

        imageRequestHandler.storeImage(urls, imageStoreResponse, networkChecks, imageCachingDatabase);
    }
}
