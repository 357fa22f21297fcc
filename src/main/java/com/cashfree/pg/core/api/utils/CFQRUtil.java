/*
 * Turns a Base64 PNG string, such as a QR image, back into a Bitmap.
 */
package com.cashfree.pg.core.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public final class CFQRUtil {

    private CFQRUtil() {
    }

    /**
     * Decodes a Base64 PNG, with or without a "data:image/png;base64," prefix.
     */
    public static Bitmap getBitmapFromBase64Icon(String base64) {
        // With no comma, indexOf gives -1, so the substring starts at 0 and keeps the whole
        // string.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
