/*
 * Relays every bitmap the asset provider returns, including null, to an OnFetchImageListener
 * without checking the key; used when an explicit image key exists.
 */
package com.payu.checkoutpro.layers

import android.graphics.Bitmap
import com.payu.assetprovider.BitmapCallback
import com.payu.base.listeners.OnFetchImageListener

internal class DefaultImageCallback(
    private val listener: OnFetchImageListener,
) : BitmapCallback {

    override fun onBitmapReceived(key: String?, bitmap: Bitmap?) {
        listener.onImageGenerated(bitmap)
    }
}
