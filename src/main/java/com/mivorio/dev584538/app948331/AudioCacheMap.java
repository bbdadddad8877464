package com.mivorio.dev584538.app948331;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * An audio cache: download URL -> {@link CacheItem}. Safe to use from the main thread and the
 * cache services' worker threads. Also holds the cache file format that AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater read and write in the app's files dir.
 */
public final class AudioCacheMap {
    /** Told when the map deletes a file it no longer points to (see {@link #setFilePath}). */
    public interface RemoveListener {
        void onRemove(String url, String path, boolean removed);
    }

    /** A map that is no one's; AudioCacheService swaps it for a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    /** Cache files are written one at a time, whichever service writes them. */
    private static final Object FILE_LOCK = new Object();

    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile RemoveListener removeListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    /** The entry for url, created when missing; callers hold the lock. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            item(url).progress = progress;
        }
    }

    /** Sets the status and tells the status listener, on the calling thread. */
    public void setStatus(String url, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(url).status = status;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setFlag(String url, boolean downloaded) {
        synchronized (this) {
            item(url).downloaded = downloaded;
        }
    }

    /**
     * Points url at a new file, which is not downloaded yet; a different cache file it pointed to
     * before is deleted, so an overwriting download leaves no orphan behind.
     */
    public void setFilePath(String url, String path) {
        CacheItem replaced;
        synchronized (this) {
            CacheItem item = item(url);
            replaced = item.copy();
            if (path == null) {
                path = "";
            }
            if (!path.equals(item.path)) {
                item.path = path;
                item.downloaded = false;
            }
        }
        deleteSuperseded(url, replaced.path, path);
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.downloaded;
    }

    /** The file path recorded for url, "" when none. */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    /** A copy of the entry for url, or {@link CacheItem#empty()} when there is none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /** The folder downloaded audio files go to, in the app's cache dir. */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        return new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A fresh path in {@link #getDirectory()} of a file that does not exist yet, with the URL's
     * file extension (the downloader is told not to overwrite, so an existing file would count as
     * already downloaded).
     */
    public String createTempPath(String url) {
        String extension = extensionOf(url);
        File file;
        do {
            file = new File(getDirectory(), "audio-" + UUID.randomUUID() + extension);
        } while (file.exists() || new File(file.getPath() + ".part").exists());
        return file.getAbsolutePath();
    }

    /** ".mp3" for "http://host/a/song.mp3?x=1"; "" when the last path segment has no plain extension. */
    private static String extensionOf(String url) {
        String segment = (url != null) ? Uri.parse(url).getLastPathSegment() : null;
        if (segment == null) {
            return "";
        }
        int dot = segment.lastIndexOf('.');
        String extension = (dot >= 0) ? segment.substring(dot + 1) : "";
        if ((extension.length() == 0) || (extension.length() > 8) || !extension.matches("[A-Za-z0-9]+")) {
            return "";
        }
        return "." + extension.toLowerCase(Locale.ROOT);
    }

    /**
     * Takes copies of the other map's entries, which replace this map's entries for the same URLs
     * (an entry without a file path does not replace one that has a path). Files of replaced
     * entries are deleted as in {@link #setFilePath}.
     */
    public void transferFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        Map<String, CacheItem> taken = other.snapshot();
        for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
            CacheItem item = entry.getValue();
            String oldPath = null;
            synchronized (this) {
                CacheItem old = items.get(entry.getKey());
                if ((old != null) && (old.path.length() > 0) && (item.path.length() == 0)) {
                    continue;
                }
                if (old != null) {
                    oldPath = old.path;
                }
                items.put(entry.getKey(), item);
            }
            deleteSuperseded(entry.getKey(), oldPath, item.path);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** Deletes oldPath when it is another existing file in the cache directory, and reports it. */
    private void deleteSuperseded(String url, String oldPath, String newPath) {
        if ((oldPath == null) || (oldPath.length() == 0) || oldPath.equals(newPath)) {
            return;
        }
        File old = new File(oldPath);
        if (!old.exists() || !getDirectory().equals(old.getAbsoluteFile().getParent())) {
            return;
        }
        boolean removed = old.delete();
        RemoveListener listener = removeListener;
        if (listener != null) {
            listener.onRemove(url, oldPath, removed);
        }
    }

    // The cache file: int version, int count, then per entry UTF url, UTF path, UTF status name,
    // boolean downloaded.

    /** Reads the named file of the app's files dir; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int version = in.readInt();
            if (version != FORMAT_VERSION) {
                throw new IOException("Unknown audio cache format " + version + " in " + filename);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.empty();
                String url = in.readUTF();
                item.path = in.readUTF();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                // A download that was running when the file was written is not running now.
                if ((item.status == CacheItem.CacheItemStatus.QUEUED) || (item.status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                    item.status = CacheItem.CacheItemStatus.READY;
                }
                map.items.put(url, item);
            }
        } catch (IllegalArgumentException badStatus) {
            throw new IOException("Corrupt audio cache file " + filename, badStatus);
        }
        return map;
    }

    /** Writes this map to the named file of the app's files dir, replacing it only once complete. */
    void writeFile(Context context, String filename) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(snapshot().entrySet());
        synchronized (FILE_LOCK) {
            String partName = filename + ".part";
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
                out.writeInt(FORMAT_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeUTF((item.status != null ? item.status : CacheItem.CacheItemStatus.READY).name());
                    out.writeBoolean(item.downloaded);
                }
            }
            if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to write audio cache file " + filename);
            }
        }
    }
}
