/*
 * Runs an Android service that keeps a record of downloaded audio files in an in-memory
 * AudioCacheMap tied to a named cache file, and hands the actual work to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records finished downloads for a cache other than the current one.
 * Requests arrive as onStartCommand intents or through the public methods. Results come back as
 * local broadcasts, which four inner receivers use to update the map before rebroadcasting under
 * this service's own actions. A static table maps cache file names to maps, and a save always
 * registers its map there before passing only the name to the saver. A count of active downloads
 * keeps the service in the foreground; when it drops to zero, the map is saved if it changed since
 * the last confirmed save, and the notification is removed.
 */
package com.mivorio.dev584538.app948331;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Optional extra listener; statusForwarder calls it after its own broadcast, and only when it
     * is non-null.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Assigned in onCreate and used by every broadcast method, so no method that broadcasts may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Declared before cacheMap on purpose: field initializers run in order, so this listener is
     * already set when cacheMap's initializer passes it in. Moving it below would hand null to the
     * first map. It turns each removal reported by a map into a DELETED broadcast or an ERROR
     * broadcast.
     */
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener() {
        @Override
        public void onRemove(String url, String path, boolean removed) {
            if (removed) {
                broadcastDeleted(url, path);
            } else {
                // The error text is the unable_to_delete_file resource with the path filled in,
                // sent together with the URL.
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The four receivers are created and registered in onCreate, and unregistered and nulled in
     * onDestroy; the null checks there stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs whose download was started or reported as running and has not yet finished. The set is
     * created lazily and reset to null when it empties, and a null set means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * savingFilename names the save in flight, and the saver receiver accepts only results for
     * that name. loadingFilename does the same for loads. Both are cleared to "" when their result
     * arrives.
     */
    private String savingFilename, loadingFilename;
    /**
     * When non-empty, the saver receiver starts this load as soon as the current save ends (SAVED,
     * CANCELLED or ERROR); loadFile clears it when that same name is loaded.
     */
    private String queuedLoadFilename = "";
    /**
     * lastChangeMillis is stamped on every status change, merge and load. lastSaveMillis takes
     * saveStartMillis only when a save is confirmed. hasUnsavedChanges compares these two times.
     */
    private long lastSaveMillis, lastChangeMillis, saveStartMillis;
    /**
     * Cache file name that cacheMap belongs to; downloads are tagged with it so the downloader
     * receiver can tell whether a result is for the current cache.
     */
    String currentFilename = "";
    /**
     * Set to null in onDestroy, which is why every public accessor checks it before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removeListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still holding the foreground notification; each release clamps
     * it at zero, so an extra finish event cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Static, so it is shared by every instance of the service in the process. It is created
     * lazily as a ConcurrentHashMap, and stays null until the first putCacheMap with a non-empty
     * name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached as statusListener to every map this service creates or adopts, so any status change
     * in the active map marks it unsaved and is rebroadcast as STATUS_CHANGE.
     */
    private AudioCacheListener.StatusListener statusForwarder = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            // Stamping the time here is what makes hasUnsavedChanges true after any status change,
            // which lets the later saveIfChanged calls write the map.
            lastChangeMillis = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, so receivers must map it back with
            // CacheItemStatus.valueOf or a string comparison.
            broadcast.putExtra("com.mivorio.dev584538.app948331.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }

    };

    /**
     * Returns null for a null or empty name, for a name that was never registered, and before the
     * first registration creates the table.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry for the name, so passing null unregisters a cache. Null or
     * empty names are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name. The name must not
     * be null, because its length is read first; an empty name returns false without touching
     * preferences.
     */
    static boolean hasNotFoundFlag(Context activity, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences settings = activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Saving goes through the separate saver service; the save's start time counts as the save
     * time only when it confirms with SAVED, so a lost confirmation leaves the map counted as
     * changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename,cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. A save
     * for a different name replaces savingFilename, so the saver receiver then matches only the
     * newer save's results.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registers the map under the name before starting the saver, because the intent
                // carries only the file name and not the map.
                putCacheMap(filename, map);
                intent.putExtra("com.mivorio.dev584538.app948331.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver starts; when SAVED arrives it becomes lastSaveMillis, so
                // any change stamped during the save still counts as newer than the save.
                saveStartMillis = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on API 26 and above, and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Writes the flag that hasNotFoundFlag reads. apply() writes to disk asynchronously, but the
     * in-memory preferences show the value at once. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_"+filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times come from System.currentTimeMillis(); a change made in the same millisecond as a
     * confirmed save's start is not counted as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    public final void setProgress(String downloadUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(downloadUrl, progress);
        }
    }

    public final void setStatus(String downloadUrl, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(downloadUrl, status);
        }
    }

    public final void setFlag(String downloadUrl, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(downloadUrl, flag);
        }
    }

    public final boolean containsItem(String downloadUrl) {
        return (cacheMap != null) && cacheMap.containsItem(downloadUrl);
    }

    public final boolean isDownloaded(String downloadUrl) {
        return (cacheMap != null) && cacheMap.isDownloaded(downloadUrl);
    }

    /**
     * Returns "" when there is no map; otherwise it returns whatever the map holds for the URL.
     */
    public final String getFilePath(String downloadUrl) {
        return cacheMap != null ? cacheMap.getFilePath(downloadUrl) : "";
    }

    /**
     * Plain queued download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String downloadUrl) {
        return startDownload(downloadUrl, false,false,null);
    }

    /**
     * Returns true only when a map exists, the device is connected and the URL is a known item;
     * otherwise it returns false and changes nothing. An empty stored path also returns true but
     * changes nothing.
     */
    public final boolean deleteFile(final String downloadUrl) {
        if ((cacheMap != null) && (downloadUrl != null) && (downloadUrl.length() > 0)) {
            if (ConnectivityChecker.isConnected() && cacheMap.containsItem(downloadUrl)) {
                final String filePath = cacheMap.getFilePath(downloadUrl);
                if (filePath != null && filePath.length() > 0) {
                    // If the file exists, deletion runs on a FileDeleteTask and true is returned
                    // before it finishes; the item is reset only inside the callback. If the file
                    // is already gone, the item is reset at once without a DELETED broadcast.
                    if (new File(filePath).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cacheMap.setFlag(downloadUrl, false);
                                    // After a delete the item goes back to READY with its flag
                                    // cleared; its path entry is not changed here.
                                    cacheMap.setStatus(downloadUrl,CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(downloadUrl, filePath);
                                } else {
                                    broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                        return true;
                    } else {
                        cacheMap.setFlag(downloadUrl, false);
                        cacheMap.setStatus(downloadUrl,CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when the service has no map.
     */
    public final CacheItem getItem(String downloadUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(downloadUrl);
        }
        return CacheItem.empty();
    }

    /**
     * Adding a URL that is already present leaves the set unchanged, so DOWNLOADING events
     * repeated for one URL are harmless.
     */
    private void addPending(String downloadUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(downloadUrl);
    }

    /**
     * Null-safe check, used to decide whether a finish event releases one unit of activeDownloads.
     */
    final boolean isPending(String downloadUrl) {
        if ((pendingUrls != null) && (downloadUrl != null) && (pendingUrls.contains(downloadUrl))) {
            return true;
        }
        return false;
    }

    final void broadcastDownloaded(String downloadUrl, String saveFilePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FROM_URI", downloadUrl);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.TO_PATH", saveFilePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String downloadUrl, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FROM_URI", downloadUrl);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String downloadUrl, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILE", downloadUrl);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra, so listeners must
     * handle a missing message.
     */
    final void broadcastGenericError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also used when a save is cancelled, so a CANCELLED broadcast may refer to either a save or a
     * load.
     */
    final void broadcastLoadCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(String downloadUrl, String saveFilePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FROM_URI", downloadUrl);
        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.TO_PATH", saveFilePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the active map under the given name, which need not be currentFilename; saveFile then
     * registers the map under that name as well.
     */
    final void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * Skips a null or empty name, and a name whose load is already in flight. The loader is
     * started with plain startService, not as a foreground service.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev584538.app948331.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * With no map registered for the name, a fresh map is created, registered and filled by a load
     * whose LOADED event later calls this method again. With a registered map, that map is adopted
     * and given this service's listeners. When loadExisting is true and it differs from the active
     * map, the active map is first passed to its transferFrom.
     */
    final void switchCache(String filename, boolean loadExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(removeListener);
            cacheMap.statusListener = statusForwarder;
            putCacheMap(filename,cacheMap);
            loadFile(filename);
        } else {
            map.removeListener = removeListener;
            map.statusListener = statusForwarder;
            if ((loadExisting) &&(cacheMap!=null) && (map != cacheMap)) {
                map.transferFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both paths, so later downloads are tagged with the new name even before its load
        // finishes.
        currentFilename = filename;
    }

    /**
     * Returns true when the URL is already pending, when a download was started, or when the file
     * is already cached. Returns false for an empty URL, no map, or no connection. For example, a
     * known URL whose file exists and overwrite=false gives READY plus ALREADY_IN_CACHE, without
     * any network access.
     */
    public final boolean startDownload(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(downloadUrl)) {
            return true;
        }
        if (cacheMap != null) {
            if (downloadUrl != null && downloadUrl.length() > 0) {
                // A download starts when overwrite is set, when the URL is unknown, or when the
                // stored file is missing on disk.
                if (overwrite || !cacheMap.containsItem(downloadUrl) || !new File(cacheMap.getFilePath(downloadUrl)).exists()) {
                    // When offline the item is left unchanged and the method falls through to
                    // return false.
                    if (ConnectivityChecker.isConnected()) {
                        // Only a started download raises the count and enters the foreground; the
                        // downloader and updater receivers lower it again. The same builder is
                        // shared with the progress updates, so its content text is cleared here to
                        // drop any older file name.
                        Notification n = getNotificationBuilder().setContentText("").build();
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification,n);
                        cacheMap.setStatus(downloadUrl, CacheItem.CacheItemStatus.QUEUED);
                        // The directory is created first so the downloader can write to the temp
                        // path; the result of mkdirs is not checked.
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();
                        // The temp path is stored in the map before the intent is built, and the
                        // intent reads it back from the map.
                        String cacheFilePath = cacheMap.createTempPath(downloadUrl);
                        cacheMap.setFilePath(downloadUrl, cacheFilePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.FROM_URI", downloadUrl);
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.TO_PATH", cacheMap.getFilePath(downloadUrl));
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY", autoplay);
                        // The current cache name travels with the download so the receiver can
                        // route the result to this cache or to the updater.
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.TIMESTAMP",System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY_INTENT",autoplayIntent);
                        }
                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether a new download with a fresh temp path is started
                        // here.
                        intent.putExtra("com.mivorio.dev584538.app948331.extra.OVERWRITE", false);
                        ArrayList<String> mimes = new ArrayList<>();
                        mimes.add("text/html");
                        // Lists the MIME types the downloader is told to reject; here that is only
                        // text/html.
                        intent.putStringArrayListExtra("com.mivorio.dev584538.app948331.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                        startService(intent);
                        // Marked pending only after the service is started; the DOWNLOADING event
                        // adds it again, which changes nothing.
                        addPending(downloadUrl);
                        return true;
                    }
                } else {
                    cacheMap.setStatus(downloadUrl, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(downloadUrl, cacheMap.getFilePath(downloadUrl));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused, so every progress update edits the same builder; the "audio_cache"
     * channel it names is created in onCreate on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each action is handled only for the current cache, or for a URL the active map reports as
     * downloaded. Events for other caches that fail that test are dropped, except that DOWNLOADED
     * is still forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileCacheName = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache name the download was tagged with against the current one; a
            // missing tag counts as not current.
            boolean isCurrent = ((fileCacheName != null) && fileCacheName.equals(currentFilename));
            if ("com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrent|| cacheMap.isDownloaded(downloadUrl))) {
                    String saveFilePath = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.TO_PATH");
                    // Marks the item as downloading and re-adds it to the pending set, so a later
                    // finish event releases the foreground count.
                    cacheMap.setStatus(downloadUrl,CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(downloadUrl);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FROM_URI", downloadUrl);
                    broadcast.putExtra("com.mivorio.dev584538.app948331.extra.TO_PATH", saveFilePath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    // This block and the forwarding block below are independent checks, so a
                    // download that is not current but already downloaded in the active map runs
                    // both.
                    if (isCurrent|| cacheMap.isDownloaded(downloadUrl)) {
                        final String saveFilePath = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.TO_PATH");
                        cacheMap.setFlag(downloadUrl, true);
                        cacheMap.setStatus(downloadUrl, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY",false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Must be read before the URL is removed from pendingUrls; afterwards
                        // isPending would return false and the count would never drop.
                        boolean releaseLock = isCurrent|| isPending(downloadUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(downloadUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(downloadUrl, saveFilePath);
                        if (releaseLock) {
                            // Example: two downloads running gives activeDownloads 2; the first
                            // DOWNLOADED gives 1, and the second gives 0, which saves the map if
                            // changed and leaves the foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save is requested before stopForeground, so the changes from
                                // the finished downloads are queued while the service still holds
                                // foreground state.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file; let the updater record it there.
                    if (!isCurrent) {
                        String saveFilePath = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.TO_PATH");
                        if ((fileCacheName != null) && (fileCacheName.length() > 0) && (downloadUrl != null) && (downloadUrl.length() > 0) && (saveFilePath != null) && (saveFilePath.length() > 0)) {
                            // Copies every extra from the downloader's intent, including autoplay,
                            // then sets the cache name, KEY and PATH the updater reads. The
                            // updater's SAVED event later releases the count for pending URLs.
                            Intent setter = new Intent("com.mivorio.dev584538.app948331.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setter.putExtras(intent.getExtras());
                            }
                            setter.putExtra("com.mivorio.dev584538.app948331.extra.AUDIO_CACHE_FILENAME", fileCacheName);
                            setter.putExtra("com.mivorio.dev584538.app948331.extra.KEY", downloadUrl);
                            setter.putExtra("com.mivorio.dev584538.app948331.extra.PATH", saveFilePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setter);
                        }
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrent|| cacheMap.isDownloaded(downloadUrl))) {
                    long progress = intent.getLongExtra("com.mivorio.dev584538.app948331.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev584538.app948331.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.TO_PATH");
                    // Example: TO_PATH "/data/cache/a.mp3" gives last slash index 11, then 12, so
                    // the name is "a.mp3". A path with no '/' falls back to the last '\\', and a
                    // path with neither is used whole.
                    String name = "";
                    if (path != null) {
                        int n = path.lastIndexOf('/');
                        if (n < 0) {
                            n = path.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            n++;
                            name = path.substring(n);
                        } else {
                            name = path;
                        }
                    }
                    // Reuses the shared builder and notification id, so progress replaces the
                    // existing foreground notification instead of adding a new one. Byte counts
                    // are cast to int for setProgress.
                    Notification n = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.mivorio.dev584538.app948331.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrent|| cacheMap.isDownloaded(downloadUrl))) {
                    cacheMap.setStatus(downloadUrl, CacheItem.CacheItemStatus.CANCELLED);
                    // Releases the foreground count only for current or pending downloads, so it
                    // drops once per started download, as in the DOWNLOADED branch.
                    if (isCurrent || isPending(downloadUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(downloadUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && (isCurrent|| cacheMap.isDownloaded(downloadUrl))) {
                    cacheMap.setStatus(downloadUrl, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.ERROR_MESSAGE");
                    // A null or empty message from the downloader falls back to the generic ERROR
                    // broadcast, which carries an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent in ERROR_MESSAGE and the URL in FILE.
                        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILE", downloadUrl);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastGenericError();
                    }
                    if (isCurrent || isPending(downloadUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(downloadUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are accepted only for savingFilename, so results from a replaced save are ignored.
     * Every accepted outcome clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save started, so changes made while the save
                    // was running still count as unsaved.
                    lastSaveMillis = saveStartMillis;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev584538.app948331.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev584538.app948331.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported with the same CANCELLED broadcast used for
                    // cancelled loads.
                    broadcastLoadCancelled(filename);
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveMillis is not updated on error, so the map still counts as changed
                    // and the next saveIfChanged tries again.
                    broadcastGenericError();
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is handled in one of two modes: merging a loaded map into the current cache, or
     * adopting the loaded map when it is the current cache. CANCELLED and error results are
     * matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current cache, then delete its file.
                        boolean merged = false;
                        // Merging a cache into itself is skipped; the loaded map must already be
                        // registered under its own name for the merge to happen.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.removeListener = removeListener;
                                map.statusListener = statusForwarder;
                                if (map != cacheMap && cacheMap != null) {
                                    map.transferFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Example: current "a", loaded "b". Afterwards cacheMaps["a"] is
                                // the merged map, "b" is removed from the table, the private file
                                // "b" is deleted, and notfound_b is true.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the time marks the merged map as unsaved, so the next save
                            // writes it under the current name.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadExisting is true, so if the registered map differs from the active
                        // one, the active map is passed into it before it is adopted.
                        switchCache(filename,true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        // Marks the freshly loaded map as changed, so the next saveIfChanged
                        // writes it back.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastLoadCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.MERGE_AND_DELETE",false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded with markNotFound, which ignores a
                    // null name; no error is broadcast and loadingFilename is not touched.
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored; only the load being tracked in
                // loadingFilename reports a generic error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results for downloads the downloader receiver forwarded to AudioCacheUpdater. Only URLs
     * still pending release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.PATH");
                    // Autoplay fires here, because forwarded downloads skip the autoplay in the
                    // downloader receiver's current-cache branch.
                    if (intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY",false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.KEY");
                // Cancelled and failed updates produce no broadcast; they only release the count
                // of a pending download.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    /**
     * Order matters: the broadcast manager is created first because the receivers and broadcasts
     * need it, and the channel is created before any notification is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map with a private one before a listener is
        // attached.
        if ((cacheMap == null)||(cacheMap==AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(removeListener);
        }
        // The forwarder is set even on the map created by the field initializer, which does not
        // get it there.
        cacheMap.statusListener = statusForwarder;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev584538.app948331.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev584538.app948331.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev584538.app948331.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // A newly constructed receiver is never null, so each receiver is registered whenever
            // it was absent before.
            if (downloaderReceiver != null)  {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)  {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name lets the first save or load for any name go ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)  {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev584538.app948331.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)  {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast can reach them after cacheMap is set to
        // null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saved before the map is dropped; saveFile registers the map in the static table, so it
        // stays reachable by name after this instance ends. With an empty currentFilename nothing
        // is saved.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches this service's listeners, so a map kept in the static table no longer calls
            // into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action; both are dereferenced directly. START only
        // starts the service, and SET_ITEM is accepted but does nothing here.
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev584538.app948331.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev584538.app948331.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFilename. If both are empty,
                // saveFile and loadFile ignore the request.
                if (((filename == null)||(filename.length()==0))&&(currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed
                // save; without it the save always runs.
                if (!intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev584538.app948331.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FILENAME");
                if (((filename == null)||(filename.length()==0))&&(currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                loadFile(filename);
            } else if (!action.equals("com.mivorio.dev584538.app948331.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev584538.app948331.AudioCache.action.DOWNLOAD")) {
                    String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev584538.app948331.extra.AUTOPLAY_INTENT");
                    // The result is ignored. A failed start, for example when offline, is not
                    // reported by this path.
                    startDownload(downloadUrl, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.mivorio.dev584538.app948331.AudioCache.action.DELETE")) {
                    String downloadUrl = intent.getStringExtra("com.mivorio.dev584538.app948331.extra.FROM_URI");
                    deleteFile(downloadUrl);
                }
            }
        }
        // Not restarted by the system if the process is killed; the cache comes back only when a
        // later intent or bind starts the service.
        return START_NOT_STICKY;
    }
}
