/*
 * Runs on the IntentService worker thread, one request at a time, so loads never overlap. The
 * outcome goes out as a local broadcast, and the MERGE_AND_DELETE flag is only carried through,
 * never acted on here.
 */
package com.mivorio.dev584538.app948331;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir into a new map, registers it
 * with {@link AudioCacheService#putCacheMap} and answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev584538.app948331.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev584538.app948331.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so a missing or empty filename, or a read that fails with anything but
        // FileNotFoundException, broadcasts ERROR.
        String action = BROADCAST_ERROR;
        if ((filename != null) && (filename.length() > 0)) {
            try {
                // The map is registered only after readFile has parsed the whole file, so a
                // corrupt file registers nothing.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException notFound) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | IllegalArgumentException e) {
                Log.w("AudioCacheLoader", "Unable to load " + filename, e);
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
