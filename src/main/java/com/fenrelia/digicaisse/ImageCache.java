/*
 * Process-wide image loader: one Picasso instance backed by an LRU memory cache sized to half the
 * maximum heap. It loads URLs or resources into image views with a placeholder drawable.
 */
package com.fenrelia.digicaisse;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class ImageCache {
    private static ImageCache singleInstance;

    private final Picasso picasso;
    private final LruCache memoryCache;

    /**
     * Created lazily on the first call with the application context, so the cache does not hold an
     * activity; contexts passed later are ignored.
     */
    public static ImageCache get(Context context) {
        if(singleInstance == null)
            singleInstance = new ImageCache(context.getApplicationContext());
        return singleInstance;
    }

    private ImageCache(Context applicationContext) {
        // Initialize an in-memory RAM cache that stores bitmaps.
        // We limit ourself to half of the maximum heap size.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 2);
        memoryCache = new LruCache(cacheSize);

        // Build a Picasso instance that uses this memory cache.
        picasso = new Picasso.Builder(applicationContext).memoryCache(memoryCache).build();
    }

    public void load(String source, View target) {
        // target must be an ImageView or the cast fails; the placeholder shows while loading and
        // again on error.
        picasso.load(source).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into((ImageView) target);
    }

    public void load(int resource, View target) {
        picasso.load(resource).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into((ImageView) target);
    }

    /**
     * Same as load but without a loading placeholder; errors still show it.
     */
    public void loadNoPlaceholder(String source, View target) {
        picasso.load(source).error(R.drawable.placeholder).into((ImageView) target);
    }

    public void loadNoPlaceholder(int resource, View target) {
        picasso.load(resource).error(R.drawable.placeholder).into((ImageView) target);
    }

    public void loadPlaceholder(View target) {
        picasso.load(R.drawable.placeholder).into((ImageView) target);
    }

    /**
     * Empties the memory cache only; the Picasso instance stays in use.
     */
    public void clear() {
        memoryCache.clear();
    }
}
