/*
 * Fetches an image URL with a GET run on the supplied executor. No body is passed, so the URL is
 * requested as given, and results go to whatever listener is set on the request.
 */
package com.cashfree.pg.image_caching.network;

import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.NetworkRequest;

import java.util.concurrent.ExecutorService;

public class ImageNetworkRequest extends NetworkRequest {
    public ImageNetworkRequest(String identifier, ExecutorService executorService) {
        super(identifier, ContentType.APPLICATION_JSON, new GETApi(), executorService);
    }

    public void execute(String url) {
        execute(url, null);
    }

    @Override
    public String getDescription() {
        return "ImageNetworkRequest";
    }
}
