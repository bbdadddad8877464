package com.mivorio.dev584538.app948331;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file
 * of the app's files dir and answers SAVED, or ERROR when there is no such map or the write
 * fails, each with FILENAME. Started as a foreground service, it is in the foreground while it
 * works.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev584538.app948331.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache file service at work, on the channel AudioCacheService creates. */
    static Notification workNotification(Context context, int titleResId) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_saver_notification, workNotification(this, R.string.audio_cache_saving));
        try {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String action = BROADCAST_ERROR;
            if (map != null) {
                try {
                    map.writeFile(this, filename);
                    action = BROADCAST_SAVED;
                } catch (IOException | IllegalArgumentException e) {
                    Log.w("AudioCacheSaver", "Unable to save " + filename, e);
                }
            }
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } finally {
            stopForeground(true);
        }
    }
}
