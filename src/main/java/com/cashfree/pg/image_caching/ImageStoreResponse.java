/*
 * Callback fired once a batch prefetch of image URLs has finished.
 */
package com.cashfree.pg.image_caching;

public interface ImageStoreResponse {
    void onComplete();
}
