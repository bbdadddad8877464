package com.mivorio.dev584538.app948331;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH (status DOWNLOADED) in the cache named AUDIO_CACHE_FILENAME (its registered
 * map, else its file, else a new one), writes that file and answers SAVED, or ERROR, each with all
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a foreground
 * service, it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev584538.app948331.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev584538.app948331.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev584538.app948331.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev584538.app948331.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.workNotification(this, R.string.audio_cache_updating));
        try {
            String action = BROADCAST_ERROR;
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && notEmpty(filename) && notEmpty(key) && notEmpty(path)) {
                try {
                    setDownloaded(filename, key, path);
                    action = BROADCAST_SAVED;
                } catch (IOException | IllegalArgumentException e) {
                    Log.w("AudioCacheUpdater", "Unable to update " + filename, e);
                }
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras() != null) {
                broadcast.putExtras(intent.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(String filename, String key, String path) throws IOException {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.readFile(this, filename);
            } catch (FileNotFoundException notYetSaved) {
                map = new AudioCacheMap(null);
            }
        }
        map.setFilePath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        map.writeFile(this, filename);
    }

    private static boolean notEmpty(String text) {
        return (text != null) && (text.length() > 0);
    }
}
