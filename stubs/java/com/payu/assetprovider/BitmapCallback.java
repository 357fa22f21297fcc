/* Stand-in for the outside asset library (com.payu.assetprovider): only the members this project calls. */
package com.payu.assetprovider;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReceived(String key, Bitmap bitmap);
}
