/*
 * Stand-in for the outside asset library (com.payu.assetprovider): only the members this project
 * calls. Fetches a logo by its key from the gateway's asset host, keeps it in memory, and falls
 * back to the given drawable when there is none.
 */
package com.payu.assetprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableKt;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;

public class AssetManager {
    private static AssetManager instance;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Context context;
    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();

    private AssetManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AssetManager getInstance(Context context) {
        if (instance == null) instance = new AssetManager(context);
        return instance;
    }

    public void get(String key, int defaultDrawable, BitmapCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Bitmap bitmap = cache.get(key);
            if (bitmap == null) bitmap = fetch(key);
            if (bitmap != null) cache.put(key, bitmap);
            Bitmap found = bitmap;
            main.post(() -> callback.onBitmapReceived(key, found != null ? found : fallback(defaultDrawable)));
        });
    }

    private static Bitmap fetch(String key) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://secure.gateway.example/assets/" + key).openConnection();
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap fallback(int drawable) {
        if (drawable == 0) return null;
        Drawable d = AppCompatResources.getDrawable(context, drawable);
        return d == null ? null : DrawableKt.toBitmap(d, Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), null);
    }
}
