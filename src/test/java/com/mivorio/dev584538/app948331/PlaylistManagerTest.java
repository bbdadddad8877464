/*
 * Drives Audio507825_PlaylistManager only through intents: each request goes to startService, Host
 * runs it on a newly built IntentService, and every local broadcast the manager sends is appended
 * to heard. The assertions read the action and STATUS extra of the last broadcast, the STATUS
 * stored in shared preferences, and the static loaded playlist, which should be the same object as
 * AudioService.playlist after LOAD and EXPAND. Both statics outlive a test, so setUp clears them.
 * The Host field is built before setUp, so the receiver registers on a fresh
 * LocalBroadcastManager.
 */
package com.mivorio.dev584538.app948331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL requests, driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * ACTION and BROADCAST come from the manager's prefix, while EXTRA and PREFS are literals; if
     * they drift from the manager's keys, extras and the stored status read as null.
     */
    private static final String ACTION = Audio507825_PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = Audio507825_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.mivorio.dev584538.app948331.PlaylistManager.extra.";
    private static final String PREFS = "com.mivorio.dev584538.app948331.Audio507825.PlaylistManager";

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and a reset
     * LocalBroadcastManager.
     */
    private final Host host = new Host();
    /**
     * Holds broadcasts in the order they are delivered; last() and the ordering checks read its
     * end.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // A filter matches an intent only if it has every category the intent carries, so
        // broadcasts with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        Audio507825_PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    // --- one test per job ---

    @Test
    public void loadReadsSavedPlaylist() throws Exception {
        saveSample("saved.pl");
        // saveSample leaves the playlist loaded, so clearing it shows that LOAD rebuilt it from
        // the file.
        Audio507825_PlaylistManager.setLoadedPlaylist(null);

        run(loadIntent("saved.pl"));

        Intent loaded = last("PLAYLIST_LOADED");
        assertEquals("saved.pl", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
        Playlist p = Audio507825_PlaylistManager.getLoadedPlaylist();
        assertSame(p, AudioService.playlist);
        AudioItem b = p.tracks.get(1);
        // One joined string compares every field at once; the unset image joins as "null", and the
        // accented, non-ASCII description checks that the text survives the write and read.
        assertEquals("src-1|Title|null|2|http://localhost:8765/b.mp3|stream|B|Bé ✓", String.join("|",
                p.source, p.title, p.image, "" + p.tracks.size(), b.id, b.type, b.title, b.description));
    }

    @Test
    public void expandBuildsTracksFromResources() throws Exception {
        // The playlist has only an id and a source, so any tracks afterwards came from EXPAND.
        Audio507825_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("pl-2", "src-2").expand());

        run(expandIntent());

        assertEquals("pl-2", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("EXPANDED", storedStatus());
        Resources res = host.app.getResources();
        String[] files = res.getStringArray(R.array.Audio507825_track_files);
        String[] titles = res.getStringArray(R.array.Audio507825_track_titles);
        String[] texts = res.getStringArray(R.array.Audio507825_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio507825_track_types);
        List<AudioItem> tracks = Audio507825_PlaylistManager.getLoadedPlaylist().tracks;
        assertSame(Audio507825_PlaylistManager.getLoadedPlaylist(), AudioService.playlist); // the expanded one
        assertEquals(files.length, tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem t = tracks.get(i);
            // The four resource arrays are index-aligned, so track i is checked against entry i of
            // each.
            assertEquals(files[i] + titles[i] + texts[i] + types[i], t.id + t.title + t.description + t.type);
        }
    }

    @Test
    public void saveWritesLoadedPlaylist() throws Exception {
        saveSample("written.pl");

        assertEquals("written.pl", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());
        assertTrue(host.app.getFileStreamPath("written.pl").length() > 0);
    }

    @Test
    public void cancelEndsLaterRequestsOfThatInstanceCancelled() throws Exception {
        saveSample("c.pl");
        Playlist before = Audio507825_PlaylistManager.getLoadedPlaylist();
        Intent load = loadIntent("c.pl");
        // Built by hand, not through Host, so one instance receives the CANCEL and both later
        // requests.
        IntentServiceController<Audio507825_PlaylistManager> service =
                Robolectric.buildIntentService(Audio507825_PlaylistManager.class, load).create();
        Audio507825_PlaylistManager manager = service.get();
        // CANCEL goes to onStartCommand, which acts before any request is handled; heard is then
        // cleared, so the count below covers only the two requests.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        heard.clear();

        manager.onHandleIntent(load);
        host.settle();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals("CANCELLED_LOADING", storedStatus());

        manager.onHandleIntent(expandIntent());
        host.settle();
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
        assertEquals(2, heard.size()); // one ERROR each, nothing more
        // Neither cancelled request replaced the loaded playlist.
        assertSame(before, Audio507825_PlaylistManager.getLoadedPlaylist());
        service.destroy();

        // a cancelled expander (as onStartCommand cancels a running one) builds nothing
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-5", "src")
                .withTracks(new String[] {"u"}, new String[] {"t"}, new String[] {"d"}, new String[] {"file"});
        // Cancelling before expand makes expand return null, not a playlist.
        expander.cancel();
        assertNull(expander.expand());
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each code reads isLoading, isSaving, isExpanding as L, S, E or "-"; for example,
        // EXPANDING gives "LSE" because it reports all three, and FRESH gives "---".
        String[] expected = {"L--", "LSE", "-S-", "---"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the static queries see this status at once.
            host.app.getSharedPreferences(PREFS, 0).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i],
                    (Audio507825_PlaylistManager.isLoading(host.app) ? "L" : "-")
                    + (Audio507825_PlaylistManager.isSaving(host.app) ? "S" : "-")
                    + (Audio507825_PlaylistManager.isExpanding(host.app) ? "E" : "-"));
        }
    }

    // --- rules and error paths ---

    @Test
    public void loadReportsMissingEmptyStaleAndUnreadableFiles() throws Exception {
        run(loadIntent("absent.pl"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // An empty name is reported as an ERROR broadcast, not PLAYLIST_NOT_LOADED like a missing
        // file.
        run(loadIntent(""));
        assertEquals("ERROR_LOADING", status("ERROR"));

        saveSample("old.pl");
        // After 30 ms the file is older than a 10 ms maximum age, so it is STALE, but well within
        // 60000 ms, so it loads.
        Thread.sleep(30);
        run(loadIntent("old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        run(loadIntent("old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L));
        // last() asserts the action itself, so this line checks that the load succeeded.
        last("PLAYLIST_LOADED");

        // Mode 0 writes a private file in the app's files directory, the same place the manager
        // saves to.
        try (OutputStream out = host.app.openFileOutput("bad.pl", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(loadIntent("bad.pl"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", storedStatus());
    }

    @Test
    public void expandWithSaveAfterExpandingWritesFileAfterBroadcast() throws Exception {
        Audio507825_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("pl-3", "src-3").expand());

        run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.pl").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The broadcast before last is PLAYLIST_EXPANDED and the last is PLAYLIST_SAVED, so the
        // file is saved after expansion is announced.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", heard.get(heard.size() - 2).getAction());
        assertEquals("expanded.pl", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Audio507825_PlaylistManager.setLoadedPlaylist(null);
        run(loadIntent("expanded.pl"));
        // Reloading the written file shows that the expanded tracks, not the empty playlist, were
        // saved.
        assertEquals(4, Audio507825_PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrNameFail() throws Exception {
        // setUp cleared the loaded playlist, so there is nothing to expand.
        run(expandIntent());
        assertEquals("ERROR_EXPANDING", status("ERROR"));

        run(request("SAVE").putExtra(EXTRA + "FILENAME", "x.pl"));
        assertEquals("ERROR_SAVING", status("ERROR"));

        Audio507825_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("pl-4", "src").expand());
        // A loaded playlist without a FILENAME also fails, and neither failed SAVE creates x.pl.
        run(request("SAVE"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(host.app.getFileStreamPath("x.pl").exists());
    }

    // --- helpers ---

    /** Loads a two-track playlist "pl-1" and saves it through a SAVE request. */
    private void saveSample(String name) throws Exception {
        // The second track has a non-empty, non-ASCII description and a different type, so the
        // load test can tell the tracks apart.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "src-1").withTracks(
                new String[] {"http://localhost:8765/a.mp3", "http://localhost:8765/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", "Bé ✓"}, new String[] {"file", "stream"});
        expander.title = "Title";
        Audio507825_PlaylistManager.setLoadedPlaylist(expander.expand());
        run(request("SAVE").putExtra(EXTRA + "FILENAME", name));
    }

    private Intent request(String action) {
        // An explicit component with an action; Host starts it as an IntentService and handles
        // this one intent.
        return new Intent(ACTION + action, null, host.app, Audio507825_PlaylistManager.class);
    }

    private Intent loadIntent(String name) {
        return Audio507825_PlaylistManager.createLoadIntent(host.app, name);
    }

    private Intent expandIntent() {
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio507825_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio507825_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio507825_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio507825_track_types);
    }

    /** Starts the manager with {@code intent} and delivers its broadcasts. */
    private void run(Intent intent) throws Exception {
        // Under Robolectric startService only records the intent; settle runs it and idles the
        // main looper so its local broadcasts reach heard before the assertions.
        host.app.startService(intent);
        host.settle();
    }

    /** The last broadcast heard, which must be {@code name}. */
    private Intent last(String name) {
        // Throws IndexOutOfBoundsException if nothing was broadcast.
        Intent intent = heard.get(heard.size() - 1);
        assertEquals(BROADCAST + name, intent.getAction());
        return intent;
    }

    /** The STATUS extra of the last broadcast, which must be {@code name}. */
    private String status(String name) {
        return last(name).getStringExtra(EXTRA + "STATUS");
    }

    private String storedStatus() {
        // Null if the manager has never stored a status.
        return host.app.getSharedPreferences(PREFS, 0).getString("STATUS", null);
    }
}
