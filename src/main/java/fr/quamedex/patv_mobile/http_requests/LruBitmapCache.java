/*
 * Keeps recently used decoded images in memory for Volley's ImageLoader, keyed by URL. Once their
 * total byte size passes the limit, the least recently used ones are evicted.
 */
package fr.quamedex.patv_mobile.http_requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache of the Volley ImageLoader, sized to three screens of ARGB pixels.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context ctx) {
        super(getCacheSize(ctx));
    }

    private static int getCacheSize(Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        // The limit is in bytes, matching sizeOf: a 1080x1920 screen gives 8,294,400 bytes, so the
        // cache holds up to 24,883,200.
        int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        return screenBytes * 3;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counts each bitmap's pixel bytes, so it is weighed in the same unit as the limit.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
