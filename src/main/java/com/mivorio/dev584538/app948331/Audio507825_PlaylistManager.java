/*
 * Loads, expands and saves a playlist on the service's worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * saved file through load, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist through save. The current playlist sits in a
 * static field shared with callers. The status is kept both in a volatile field and in
 * SharedPreferences, so the static isLoading-style helpers can read it from any context. A CANCEL
 * intent is acted on in onStartCommand on the calling thread, where it flags the in-progress file
 * or expander as cancelled and stops the service.
 */
package com.mivorio.dev584538.app948331;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507825_PlaylistManager extends IntentService
{
    /**
     * Playlist shared across service instances and with callers. Only a successful LOAD or EXPAND,
     * or setLoadedPlaylist, replaces it; EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    
    public Audio507825_PlaylistManager() {
        super("Audio507825_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the persisted status is untouched until
        // setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The max-age extra of 0 makes load accept a saved playlist of any age, instead of the one-day
     * default onHandleIntent applies when the extra is missing.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.action.LOAD", null, context, Audio507825_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null with the reason recorded as the status. If the file
     * reports cancelled or FAILED, no status is set here, so the caller's LOADING remains. The
     * clock is read before the file, so age counts from the start of the read. Example: with
     * maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge, the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age, which is also
     * STALE.
     */
    private Playlist load(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // The reader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while the read is running.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(this.playlistFile, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent publishes it
                        // in the static field and the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Action and broadcast strings are this prefix plus "action." or "broadcast."; extra keys use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio507825_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty file name; otherwise it goes straight to
     * ERROR_SAVING plus an error broadcast. openFileOutput in MODE_PRIVATE replaces any existing
     * file of that name in app-private storage. Only a write, flush and close that all succeed
     * reach SAVED and the PLAYLIST_SAVED broadcast; any IOException falls through to the error
     * path at the end.
     */
    private void save(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                final Playlist.PlaylistFile file = this.playlistFile;
                // While the status is SAVING, onDestroy leaves a RUNNING file alone, so a save is
                // not flagged cancelled.
                file.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                    file.write(dataOutputStream);
                    file.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
                }
                catch (IOException ex) {
                    file.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    // Rethrown after marking the file FAILED so the finally block still closes the
                    // stream and the outer catch ends in ERROR_SAVING.
                    throw ex;
                }
                finally {
                    // The stream is flushed and closed even after a failed write, and closed even
                    // when the flush fails; an IOException from either also lands in the outer catch.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * The status is also persisted under STATUS as the enum name. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so receivers can tell which failure or
     * cancellation occurred. File name and playlist ID are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getLoadedPlaylist() {
        return Audio507825_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads only the persisted value, which outlives the process, so the last status written is
     * still reported after a restart. A missing key gives UNKNOWN; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Pending or running work is flagged cancelled when the service ends, except a file being
        // written while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time. An unrecognised action,
        // including a queued CANCEL, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME");
                // A missing or empty file name fails before any file access, and the broadcast
                // carries the name as received (possibly null).
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // When the extra is absent, saved playlists older than a day are stale.
                final Playlist playlist = this.load(fileName, intent.getLongExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // Cancellation takes precedence over a result, so even a playlist that loaded is
                // not published to the static field in that case.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
                else if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so receivers can fetch it with
                    // getLoadedPlaylist.
                    Audio507825_PlaylistManager.loadedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME", fileName);
                    broadcast.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
            else if ("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio507825_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    final String playlistId = loadedPlaylist.id;
                    // Each ID must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an ID with no resource, such as the default
                    // 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME");
                    // An empty name disables saving. A missing name does not: "".equals(null) is
                    // false, so with the flag set, save receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A cancel that already arrived stops the expansion before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else {
                        if (loadedPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander is stored in the field so a CANCEL or onDestroy can
                                // stop it mid-expansion. It gets the current playlist's metadata,
                                // then the four parallel track arrays.
                                this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.source);
                                if (this.expander != null) {
                                    this.expander.title = loadedPlaylist.title;
                                    this.expander.subtitle = loadedPlaylist.subtitle;
                                    this.expander.description = loadedPlaylist.description;
                                    this.expander.image = loadedPlaylist.image;
                                    expanded = this.expander.withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                            resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).expand();
                                }
                            }
                        }
                    }
                    // As in LOAD, a cancelled expander wins over a non-null result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the static field and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio507825_PlaylistManager.loadedPlaylist = expanded;
                        broadcast.putExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast, so the persisted status moves
                        // on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.save(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static playlist is now; if it is null, save reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.save(Audio507825_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev584538.app948331.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel reaches work that onHandleIntent is running. The
        // cancelled flag is never cleared in this instance, so any LOAD or EXPAND it still handles
        // reports cancellation.
        if (intent != null && "com.mivorio.dev584538.app948331.Audio507825.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent then ignores it because no branch
        // matches its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
