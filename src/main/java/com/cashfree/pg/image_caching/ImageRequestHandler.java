/*
 * Serves image bytes by checking the SQLite cache first and falling back to a network download,
 * and prefetches batches of URLs into that cache. Database lookups run on the database executor
 * and hand their results to callbacks there. Downloads are issued as ImageNetworkRequest objects
 * on that same executor. Downloaded bytes are inserted with the current time in seconds, and each
 * request outcome is mapped to a success, failure or completion callback for the caller.
 */
package com.cashfree.pg.image_caching;

import com.cashfree.pg.image_caching.database.ImageCachingDatabase;
import com.cashfree.pg.image_caching.network.ImageNetworkRequest;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.network.ResponseListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageRequestHandler {


    public void getImage(String url, ImageResponse resultListener, INetworkChecks networkChecks, final ImageCachingDatabase imageCachingDatabase) {
        // The cached bytes, or null on a miss, arrive on the database executor, and a hit is
        // returned without any network call.
        imageCachingDatabase.getImageFromUrl(url, bytes -> {
            if (bytes != null) {
                sendSuccessResponse(bytes, resultListener);
                return;
            }

            ResponseListener responseListener = new ResponseListener() {

                @Override
                public void onResponse(byte[] bytes) {
                    // The fresh bytes are queued for insertion and a cleanup pass before the
                    // caller is told of success.
                    imageCachingDatabase.addImage(url, bytes, System.currentTimeMillis() / 1000);
                    imageCachingDatabase.performCleanup();
                    sendSuccessResponse(bytes, resultListener);
                }

                // Every non-success outcome collapses into onImageFetchFailure, so the caller
                // cannot tell a server error from lost connectivity.
                @Override
                public void onError(byte[] bytes) {
                    sendFailureResponse(resultListener);
                }

                @Override
                public void onErrorAfterRetry() {
                    sendFailureResponse(resultListener);
                }

                @Override
                public void onNetworkNotConnected() {
                    sendFailureResponse(resultListener);
                }

                @Override
                public void onRequestCancelled() {
                    sendFailureResponse(resultListener);
                }

                // onStart and onFinish carry no result and are ignored.
                @Override
                public void onFinish() {
                }

                @Override
                public void onStart() {

                }
            };

            ImageNetworkRequest imageNetworkRequest = new ImageNetworkRequest(url, imageCachingDatabase.getExecutorService());
            imageNetworkRequest.setResponseListener(responseListener);
            imageNetworkRequest.setNetworkChecks(networkChecks);
            imageNetworkRequest.execute(url);
        });
    }

    public void storeImage(List<String> imageUrls, ImageStoreResponse imageStoreResponse, INetworkChecks networkChecks, final ImageCachingDatabase imageCachingDatabase) {
        // Only URLs without a cached row are downloaded, and the lookup also refreshes the access
        // time of those already present.
        imageCachingDatabase.getImageListNotPresent(imageUrls, notPresentList -> {
            // everything is already cached, nothing to download
            if (notPresentList.isEmpty()) {
                imageStoreResponse.onComplete();
                return;
            }
            // Counts finished downloads across all listeners, which may report from different
            // threads.
            AtomicInteger reported = new AtomicInteger();
            for (int i = 0; i < notPresentList.size(); i++) {
                // Effectively final copy of the loop index for use inside the listener.
                int finalI = i;
                ResponseListener responseListener = new ResponseListener() {
                    // Every listener path except onStart and onFinish reports once. With three
                    // missing URLs, the third report completes the batch, whatever its outcome.
                    @Override
                    public void onResponse(byte[] bytes) {
                        imageCachingDatabase.addImage(notPresentList.get(finalI), bytes, System.currentTimeMillis() / 1000);
                        sendResponse(reported, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onError(byte[] bytes) {
                        sendResponse(reported, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onErrorAfterRetry() {
                        sendResponse(reported, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onNetworkNotConnected() {
                        sendResponse(reported, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onRequestCancelled() {
                        sendResponse(reported, notPresentList, imageStoreResponse);
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onStart() {
                    }
                };

                // Requests are started back to back without waiting, so the downloads can overlap.
                ImageNetworkRequest imageNetworkRequest = new ImageNetworkRequest(notPresentList.get(i), imageCachingDatabase.getExecutorService());
                imageNetworkRequest.setResponseListener(responseListener);
                imageNetworkRequest.setNetworkChecks(networkChecks);
                imageNetworkRequest.execute(notPresentList.get(i));
            }
        });
    }

    /**
     * onComplete fires once the request for every URL in the list has reported back, whatever
     * their outcomes and order.
     */
    private void sendResponse(AtomicInteger reported, List<String> notPresentList, ImageStoreResponse imageStoreResponse) {
        // incrementAndGet is atomic, so only the callback that brings the count up to the list
        // size fires onComplete, even when two downloads finish together.
        if (reported.incrementAndGet() == notPresentList.size()) {
            imageStoreResponse.onComplete();
        }
    }

    private void sendSuccessResponse(byte[] bytes, ImageResponse resultListener) {
        // A null listener is allowed, and the bytes are then discarded after being queued for
        // caching.
        if (resultListener != null) {
            resultListener.onImageFetchSuccess(bytes);
        }
    }

    private void sendFailureResponse(ImageResponse resultListener) {
        if (resultListener != null)
            resultListener.onImageFetchFailure();
    }
}
