package com.mivorio.dev584538.app948331;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * One app-wide memory cache of decoded asset photos, shared by the grid and the pager. A photo
 * missing from the cache is decoded off the main thread by an {@link ImageLoadTask}.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    /** Asset path -> decoded photo, sized in KiB of bitmap memory. */
    private final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        // An eighth of the memory the system grants this app.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = am != null ? am.getMemoryClass() : 16;
        cache = new LruCache<String, BitmapDrawable>(memoryClassMb * 1024 / 8) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached photo of assetPath; when it is not cached, starts task (which caches it
     * and shows it when done) and returns null.
     */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null && task != null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
