/*
 * Shows the placeholder at once, then asks the shared image cache for the URL's bytes and decodes
 * them on the UI thread. The view's tag holds the URL asked for last, so an answer for an older
 * URL is dropped.
 */
package com.cashfree.pg.ui.api.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.image_caching.ImageResponse;

/**
 * An image loaded from a URL through the image cache; the placeholder shows until it arrives, and
 * stays when it cannot be had.
 */
public class CFNetworkImageView extends AppCompatImageView {

    public CFNetworkImageView(Context context) {
        super(context);
    }

    public CFNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadUrl(String url, @DrawableRes int placeholder) {
        setImageResource(placeholder);
        load(url);
    }

    public void loadUrl(String url, Drawable placeholder) {
        setImageDrawable(placeholder);
        load(url);
    }

    private void load(String url) {
        // With no URL, or no initialized cache, the placeholder stays and no request is made.
        if (url == null || ImageCachingService.getInstance() == null) return;
        // Tagging before the request lets the callback tell whether this view still wants this
        // URL.
        setTag(url);
        ImageCachingService.getInstance().getImage(url, new ImageResponse() {
            @Override
            public void onImageFetchSuccess(byte[] imageBytes) {
                // The cache may answer on another thread, and the bitmap must be set on the UI
                // thread.
                ThreadUtil.runOnUIThread(() -> {
                    // a view that was reused for another URL keeps the newer image
                    if (url.equals(getTag())) {
                        setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    }
                });
            }

            // Nothing is done on failure, because the placeholder set in loadUrl is already
            // showing.
            @Override
            public void onImageFetchFailure() {
            }
        });
    }
}
