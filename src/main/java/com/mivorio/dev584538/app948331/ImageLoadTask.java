/*
 * Captures everything the decode needs from the view when the task is built, so the background
 * step never touches the view. The background step decodes and caches the photo, and the
 * main-thread step shows it only after checking the view again. A failed open or decode yields
 * null, so nothing is cached or shown.
 */
package com.mivorio.dev584538.app948331;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes one asset photo off the main thread, puts it in the {@link ImageLoader} cache and shows
 * it in the view, unless the view has since been given another photo (its tag no longer names
 * this asset path).
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    /**
     * Held weakly, so a pending decode does not keep a discarded view alive; a collected view
     * simply gets nothing.
     */
    private final WeakReference<ImageView> viewReference;
    private final String assetPath;
    private final Resources resources;
    private final AssetManager assets;
    private final ImageLoader loader;

    public ImageLoadTask(ImageView view, String assetPath) {
        this.viewReference = new WeakReference<ImageView>(view);
        this.assetPath = assetPath;
        this.resources = view.getResources();
        this.assets = view.getContext().getAssets();
        this.loader = ImageLoader.getInstance(view.getContext());
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        InputStream in = null;
        try {
            in = assets.open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream answers null for bytes it cannot decode.
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Cached before any display check, so a later request finds the photo even when this
            // view has moved on.
            loader.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView view = viewReference.get();
        // The tag check drops a result that arrives after the view was given a different asset
        // path.
        if (drawable != null && view != null && assetPath.equals(view.getTag())) {
            view.setImageDrawable(drawable);
        }
    }
}
