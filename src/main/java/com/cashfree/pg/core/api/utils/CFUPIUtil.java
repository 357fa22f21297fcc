package com.cashfree.pg.core.api.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public final class CFUPIUtil {

    public interface UPIAppsListener {
        void onUPIAppsFetched(ArrayList<CFUPIApp> upiApps);
    }

    private CFUPIUtil() {
    }

    /**
     * Finds the apps that open upi://pay links, on a background thread, and hands them to the
     * listener on the main thread.
     */
    public static void getInstalledUPIApps(Context context, UPIAppsListener listener) {
        // Fetched on the calling thread; only the query and the conversion run in the background.
        PackageManager packageManager = context.getPackageManager();
        Executors.newSingleThreadExecutor().execute(() -> {
            ArrayList<CFUPIApp> upiApps = new ArrayList<>();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
            // Flags 0 means no extra filtering; an app with several matching activities yields one
            // entry per activity.
            for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
                upiApps.add(new CFUPIApp(
                        resolveInfo.activityInfo.packageName,
                        String.valueOf(resolveInfo.loadLabel(packageManager)),
                        toBase64Png(resolveInfo.loadIcon(packageManager))));
            }
            ThreadUtil.runOnUIThread(() -> listener.onUPIAppsFetched(upiApps));
        });
    }

    private static String toBase64Png(Drawable icon) {
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a fixed size,
        // and createBitmap rejects sizes under 1, so such an icon is drawn into a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the string on one line, and CFQRUtil's DEFAULT decoding reads it back.
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
