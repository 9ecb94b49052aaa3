/*
 * Lazily builds one Volley request queue and ImageLoader, whose cache hooks read and fill an
 * in-memory LruCache. getInstance is synchronized, so concurrent first calls still build only one.
 */
package com.alletec.frotasoft;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley ImageLoader for the whole app, with a small memory cache of the bitmaps. It sets
 * itself up from the application context the first time it is asked for.
 */
public class ImageLoaderManager {

    private static ImageLoaderManager instance;
    private final ImageLoader imageLoader;

    private ImageLoaderManager(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        // With LruCache's default size of 1 per entry, 40 bounds the number of bitmaps kept, not
        // their bytes; the least recently used one is evicted first.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                // Null on a miss, which makes ImageLoader fetch the image over the network.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized ImageLoaderManager getInstance() {
        if (instance == null) {
            instance = new ImageLoaderManager(MyApplication.getAppContext());
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
