package com.mivorio.dev584538.app948331;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's local file through the bound AudioCacheService: a cached file is reported at
 * once, a stream track (no local file) succeeds without a path, any other track is downloaded into
 * the cache and reported when the service broadcasts it. Results reach the listener on the main
 * thread; a failure sends onMessage(text, code) before onResult.
 */
final class TrackResolver {
    /** Receives the outcome of resolve(). */
    interface Listener {
        void onResult(TrackResult result);

        void onMessage(String text, int code);
    }

    /** The download failed; the text is the service's error. */
    static final int CODE_DOWNLOAD_ERROR = -1;
    /** The download could not start (no connection). */
    static final int CODE_OFFLINE = -3;
    /** Track type of a track played from the host, with no local file. */
    static final String TYPE_STREAM = "stream";

    private static final String BROADCAST = "com.mivorio.dev584538.app948331.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev584538.app948331.extra.";

    private final Context context;
    private final AudioCacheService service;
    private final AudioItem item;
    private final Listener listener;
    private final LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    TrackResolver(Context context, AudioCacheService service, AudioItem item, Listener listener) {
        this.context = context;
        this.service = service;
        this.item = item;
        this.listener = listener;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /** Call on the main thread. */
    void resolve() {
        final String url = item.id;
        if (service != null && service.isDownloaded(url)) {
            String path = service.getFilePath(url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                listener.onResult(new TrackResult(true, path));
                return;
            }
        }
        if (TYPE_STREAM.equals(item.type)) {
            listener.onResult(new TrackResult(true, null));
            return;
        }
        if (service == null) {
            fail(context.getString(R.string.track_download_failed), CODE_DOWNLOAD_ERROR);
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new DownloadReceiver(url);
        // Registered before the request: the service may answer ALREADY_IN_CACHE from inside it.
        broadcastManager.registerReceiver(receiver, filter);
        if (!service.startDownload(url, false, false, null)) {
            cancel();
            fail(context.getString(R.string.no_connection), CODE_OFFLINE);
        }
    }

    /** Stops listening; no result is reported after this. */
    void cancel() {
        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void fail(String text, int code) {
        listener.onMessage(text, code);
        listener.onResult(new TrackResult(false, null));
    }

    /** Waits for the service's answer about one URL. */
    private final class DownloadReceiver extends BroadcastReceiver {
        private final String url;

        DownloadReceiver(String url) {
            this.url = url;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiver != this) {
                return;
            }
            String action = intent.getAction();
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    cancel();
                    listener.onResult(new TrackResult(true, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            } else if ((BROADCAST + "ERROR").equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                String file = intent.getStringExtra(EXTRA + "FILE");
                String text;
                if (message != null) {
                    // An error about one URL, named in FILE.
                    if (!url.equals(file)) {
                        return;
                    }
                    text = message;
                } else {
                    // A generic error names no URL; the service has dropped a failed URL from its
                    // pending set before this arrives. While this URL is still pending the error is
                    // about something else (e.g. a cache file load).
                    if (service.isPending(url)) {
                        return;
                    }
                    text = context.getString(R.string.track_download_failed);
                }
                cancel();
                fail(text, CODE_DOWNLOAD_ERROR);
            }
        }
    }
}
