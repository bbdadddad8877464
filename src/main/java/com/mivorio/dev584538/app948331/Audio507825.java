package com.mivorio.dev584538.app948331;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio screen: lists the playlist's tracks (loaded from its file, or seeded and expanded from
 * the track arrays and saved on the first start) and, for a tapped track, gets its local file
 * through the bound AudioCacheService and shows its title, artist and album in dialog 2 (dialog 3
 * shows progress meanwhile). The nested TrackRequestListener, ShowTrackInfo, ShowBlankTrackInfo
 * and ShowTrackInfoFailure carry the steps of a track request.
 */
public class Audio507825 extends MivorioActivity {
    /** Playlist file in the files dir, written by the playlist manager after the first expansion. */
    static final String PLAYLIST_FILE_NAME = "Audio507825_playlist";
    /** The audio cache file this screen makes current in AudioCacheService. */
    static final String CACHE_FILE_NAME = "Audio507825_audio_cache";
    static final String PLAYLIST_ID = "Audio507825";

    private static final String PLAYLIST_BROADCAST = Audio507825_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String PLAYLIST_EXTRA = "com.mivorio.dev584538.app948331.PlaylistManager.extra.";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    // Track request state, written by the steps of a track request.
    String errorMessage;
    String itemId;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackExtra;
    String itemType;
    boolean loaded;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    private ListView listView;
    private View trackInfoView;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    private AudioCacheService cacheService;
    private boolean bound;
    private TrackResolver resolver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // false: the screen's cache file holds only its own tracks, nothing merged from
            // whatever cache the service had current before.
            cacheService.switchCache(CACHE_FILE_NAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Answers of the playlist manager: show a loaded or expanded playlist, seed a missing one. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                if (PLAYLIST_FILE_NAME.equals(intent.getStringExtra(PLAYLIST_EXTRA + "FILENAME"))) {
                    expandPlaylist();
                }
            } else if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action)) {
                if (PLAYLIST_FILE_NAME.equals(intent.getStringExtra(PLAYLIST_EXTRA + "FILENAME"))) {
                    showTracks(Audio507825_PlaylistManager.getLoadedPlaylist());
                }
            } else if ((PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                if (PLAYLIST_ID.equals(intent.getStringExtra(PLAYLIST_EXTRA + "PLAYLIST_ID"))) {
                    showTracks(Audio507825_PlaylistManager.getLoadedPlaylist());
                }
            }
        }
    }

    /** Reads a file's tags off the main thread and hands them to the callback on it. */
    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final Audio507825 audio;
        private final TrackInfoCallback callback;

        TrackInfoTask(Audio507825 audio, TrackInfoCallback callback) {
            this.audio = audio;
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            return TrackInfo.fromFile(paths[0]);
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (!audio.isFinishing()) {
                callback.onTrackInfo(trackInfo);
            }
        }
    }

    /** Hands a track request's result on to handleTrackResult and keeps its error text. */
    static final class TrackRequestListener implements TrackResolver.Listener {
        Audio507825 audio;
        AudioItem item;

        TrackRequestListener(final Audio507825 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackResult trackResult) {
            Audio507825.handleTrackResult(this.audio, this.item, trackResult);
        }

        @Override
        public final void onMessage(final String text, final int code) {
            // Only the download-error and offline codes are kept, as the error text shown later; every
            // other code is ignored and leaves errorMessage unchanged.
            switch (code) {
                case TrackResolver.CODE_DOWNLOAD_ERROR:
                case TrackResolver.CODE_OFFLINE: {
                    this.audio.errorMessage = text;
                    break;
                }
            }
        }
    }

    /** Shows a track's tags in dialog 2. */
    static final class ShowTrackInfo implements TrackInfoCallback {
        Audio507825 audio;
        AudioItem item;

        ShowTrackInfo(final Audio507825 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Clears the pending dialog 3, then fills the track fields before dialog 2 is shown, so that
         * dialog reads the new values.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.audio.removeDialog(DIALOG_PROGRESS);
            Audio507825.resetTrackState(this.audio);
            this.audio.itemId = this.item.id;
            // A null result still opens the dialog, with empty title, artist and album rather than null
            // fields.
            if (trackInfo != null) {
                this.audio.trackTitle = trackInfo.title;
                this.audio.trackArtist = trackInfo.artist;
                this.audio.trackAlbum = trackInfo.album;
            }
            else {
                this.audio.trackTitle = "";
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
            }
            // trackExtra is always cleared, whether or not info arrived.
            this.audio.trackExtra = "";
            this.audio.itemType = this.item.type;
            Audio507825.refreshTrackViews(this.audio);
            this.audio.loaded = true;
            Audio507825.prepareTrackDialog(this.audio);
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Opens dialog 2 blank, for a track with no local file. */
    static final class ShowBlankTrackInfo implements Runnable {
        Audio507825 audio;
        AudioItem item;

        ShowBlankTrackInfo(final Audio507825 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Fallback path that opens dialog 2 with blank track text; unlike ShowTrackInfo,
         * prepareTrackDialog runs before the fields are set.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_PROGRESS);
            Audio507825.resetTrackState(this.audio);
            Audio507825.prepareTrackDialog(this.audio);
            this.audio.itemId = this.item.id;
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackExtra = "";
            this.audio.itemType = this.item.type;
            Audio507825.refreshTrackViews(this.audio);
            this.audio.loaded = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Ends a failed track request. */
    static final class ShowTrackInfoFailure implements Runnable {
        Audio507825 audio;

        ShowTrackInfoFailure(final Audio507825 audio) {
            this.audio = audio;
        }

        /**
         * Closes dialog 3 and shows a long toast; no track state is touched.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Clears what the last track request left. */
    static void resetTrackState(Audio507825 audio) {
        audio.itemId = null;
        audio.trackTitle = null;
        audio.trackArtist = null;
        audio.trackAlbum = null;
        audio.trackExtra = null;
        audio.itemType = null;
        audio.loaded = false;
    }

    /** Shows the track fields in dialog 2's views, once they exist; null shows as empty. */
    static void refreshTrackViews(Audio507825 audio) {
        View view = audio.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_title)).setText(textOf(audio.trackTitle));
            ((TextView) view.findViewById(R.id.track_artist)).setText(textOf(audio.trackArtist));
            ((TextView) view.findViewById(R.id.track_album)).setText(textOf(audio.trackAlbum));
        }
    }

    /** Makes sure dialog 2's views exist, so the fields can be shown in them. */
    static void prepareTrackDialog(Audio507825 audio) {
        if (audio.trackInfoView == null) {
            audio.trackInfoView = LayoutInflater.from(audio).inflate(R.layout.track_info_dialog, null);
        }
    }

    /**
     * Next step of a track request: a file's tags are read off the main thread and go to
     * ShowTrackInfo; a track without a file opens the blank dialog (ShowBlankTrackInfo); a failure
     * runs ShowTrackInfoFailure and shows the kept error text.
     */
    static void handleTrackResult(final Audio507825 audio, AudioItem item, TrackResult result) {
        if (result != null && result.success) {
            if (result.path != null && result.path.length() > 0) {
                new TrackInfoTask(audio, new ShowTrackInfo(audio, item)).execute(result.path);
            } else {
                audio.runOnUiThread(new ShowBlankTrackInfo(audio, item));
            }
        } else {
            audio.runOnUiThread(new ShowTrackInfoFailure(audio));
            audio.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (audio.errorMessage != null) {
                        Toast.makeText(audio, audio.errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private static String textOf(String s) {
        return s != null ? s : "";
    }

    /** Seeds an empty playlist and asks the manager to expand it from the track arrays and save it. */
    private void expandPlaylist() {
        Audio507825_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.Audio507825_playlist_source)).expand());
        Intent intent = new Intent(Audio507825_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio507825_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.Audio507825_track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.Audio507825_track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio507825_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio507825_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        rows.clear();
        if (playlist != null && playlist.tracks != null) {
            for (AudioItem track : playlist.tracks) {
                tracks.add(track);
                Map<String, String> row = new HashMap<>();
                row.put("title", track.title);
                row.put("description", track.description);
                rows.add(row);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Asks for the tapped track's info; dialog 3 shows until a TrackRequestListener result ends it. */
    private void onTrackClick(int position) {
        if (position < 0 || position >= tracks.size()) {
            return;
        }
        AudioItem item = tracks.get(position);
        errorMessage = null;
        showDialog(DIALOG_PROGRESS);
        if (resolver != null) {
            resolver.cancel();
        }
        resolver = new TrackResolver(this, cacheService, item, new TrackRequestListener(this, item));
        resolver.resolve();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio507825_activity_title);

        listView = findViewById(R.id.track_list);
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onTrackClick(position);
            }
        });

        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        startService(Audio507825_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                prepareTrackDialog(this);
                if (trackInfoView.getParent() != null) {
                    ((ViewGroup) trackInfoView.getParent()).removeView(trackInfoView);
                }
                refreshTrackViews(this);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user gave up waiting: drop the request, so no dialog follows.
                        if (resolver != null) {
                            resolver.cancel();
                        }
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackViews(this);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (resolver != null) {
            resolver.cancel();
            resolver = null;
        }
        if (bound) {
            unbindService(cacheConnection);
            bound = false;
        }
        cacheService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio507825_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
