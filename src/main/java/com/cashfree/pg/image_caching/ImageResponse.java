/*
 * Callback receiving either the fetched image bytes or a failure signal.
 */
package com.cashfree.pg.image_caching;

public interface ImageResponse {

    void onImageFetchSuccess(byte[] imageBytes);
    void onImageFetchFailure();
}
