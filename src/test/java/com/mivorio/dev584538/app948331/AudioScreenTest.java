/*
 * Exercises the Audio507825 screen against a local HttpServer on port 8765, the port the track
 * URLs name. The server serves files from stubs/audio and counts requests per path in hits; it
 * answers 503 to every request while failing is set, and 404 for a missing file. setUp clears the
 * playlist and cache-map statics and starts AudioCacheService through host. start builds a screen
 * and waits until its list holds four rows; the other helpers read rows, tap rows and read dialog
 * 2's fields. Tests check the playlist manager's STATUS preference, the service's cache, dialogs
 * and toasts, and tearDown ends every live screen, the service and the server.
 */
package com.mivorio.dev584538.app948331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The audio screen's jobs: listing the playlist's tracks, and a tapped track's info. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The URL behind row 1 of the playlist, as the tap tests show.
     */
    private static final String RIVER = "http://localhost:8765/river_song.mp3";

    private final Host host = new Host();
    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<ActivityController<Audio507825>> screens = new ArrayList<>();
    /**
     * Volatile so the server's thread sees a change made by the test.
     */
    private volatile boolean failing;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: start with no playlist and no registered cache map.
        Audio507825_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.putCacheMap(Audio507825.CACHE_FILE_NAME, null);
        // The stand-in audio host on the port the track URLs name.
        server = bind8765();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts each request: the first request for a path stores 1, later ones add 1.
            hits.merge(path, 1, Integer::sum);
            // Drops the leading slash, so "/river_song.mp3" maps to stubs/audio/river_song.mp3
            // relative to the working directory.
            File file = new File("stubs/audio", path.substring(1));
            if (failing || !file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(failing ? 503 : 404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        cache = host.service(AudioCacheService.class);
    }

    /** The port is fixed, so a run next to another one (another copy of the tree) waits its turn. */
    private static HttpServer bind8765() throws Exception {
        // Up to 601 tries 200 ms apart, about two minutes, before the last BindException is
        // rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        // Receivers stay registered with the shared LocalBroadcastManager: end what this test made.
        for (ActivityController<Audio507825> screen : screens) {
            // A test may already have destroyed its screen, so destroying it again is skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (cache != null) {
            cache.onDestroy();
        }
        AudioCacheService.putCacheMap(Audio507825.CACHE_FILE_NAME, null);
        if (server != null) {
            server.stop(0);
        }
    }

    private ActivityController<Audio507825> start() throws Exception {
        ActivityController<Audio507825> controller = Robolectric.buildActivity(Audio507825.class).setup();
        screens.add(controller);
        // The playlist holds four tracks; the adapter is filled after setup returns, so the helper
        // waits for the count.
        host.runUntil(() -> list(controller.get()).getAdapter().getCount() == 4);
        return controller;
    }

    private static ListView list(Audio507825 audio) {
        return (ListView) audio.findViewById(R.id.track_list);
    }

    private static String row(Audio507825 audio, int position) {
        // A null convertView makes the adapter build a new row; text1 holds the title and text2
        // the description.
        View view = list(audio).getAdapter().getView(position, null, list(audio));
        return text(view, android.R.id.text1) + "|" + text(view, android.R.id.text2);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Audio507825 tap(Audio507825 audio, int position) {
        // Taps row position with the position used as the id; no row view is needed.
        list(audio).performItemClick(null, position, position);
        return audio;
    }

    /** Title, artist and album as dialog 2 shows them. */
    private static String trackDialog(Audio507825 audio) {
        // Dialog 2 must be the last dialog shown and still open.
        assertEquals(Integer.valueOf(2), shadowOf(audio).getLastShownDialogId());
        Dialog dialog = shadowOf(audio).getDialogById(2);
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        return text(content, R.id.track_title) + "|" + text(content, R.id.track_artist) + "|" + text(content, R.id.track_album);
    }

    private String playlistStatus() {
        // The playlist manager's preferences; STATUS holds the name of a PlaylistStatus value.
        return host.app.getSharedPreferences("com.mivorio.dev584538.app948331.Audio507825.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /** Job 1: the first start seeds, expands and saves the playlist; a later start loads the file. */
    @Test
    public void firstStartExpandsAndSavesPlaylistLaterStartLoadsIt() throws Exception {
        ActivityController<Audio507825> first = start();
        assertEquals("Morning Walk|A short spoken opener", row(first.get(), 0));
        assertEquals("Radio Live|Streamed from the host", row(first.get(), 3));
        // On first start the playlist was built and written, so the last status is SAVED and the
        // file exists.
        assertEquals("SAVED", playlistStatus());
        assertTrue(host.app.getFileStreamPath(Audio507825.PLAYLIST_FILE_NAME).exists());
        first.pause().stop().destroy();

        // Clearing the in-memory playlist makes the next start read the saved file, which ends as
        // FRESH.
        Audio507825_PlaylistManager.setLoadedPlaylist(null);
        Audio507825 later = start().get();
        assertEquals("FRESH", playlistStatus());
        assertEquals("Morning Walk|A short spoken opener", row(later, 0));
        assertEquals("River Song|Water and a voice", row(later, 1));
    }

    /**
     * Job 2: a tapped track is downloaded into the screen's cache (dialog 3 meanwhile); its file
     * has no tags here, so dialog 2 is empty. Once tagged, a restarted screen reads the cached
     * file without fetching it again.
     */
    @Test
    public void tappedTrackIsDownloadedOnceAndItsTagsShown() throws Exception {
        ActivityController<Audio507825> first = start();
        Audio507825 audio = tap(first.get(), 1);
        // While the track downloads, dialog 3 is a progress dialog.
        assertTrue(shadowOf(audio).getDialogById(3) instanceof ProgressDialog);
        host.runUntil(() -> audio.loaded);
        // The tap switched the service to the screen's own cache file.
        assertEquals(Audio507825.CACHE_FILE_NAME, cache.currentFilename);
        assertTrue(cache.isDownloaded(RIVER));
        // The file carries no tags, so title, artist and album are all empty.
        assertEquals("||", trackDialog(audio));
        assertEquals(RIVER, audio.itemId);
        assertEquals("file", audio.itemType);
        assertNull(audio.errorMessage);
        first.pause().stop().destroy();

        String path = cache.getFilePath(RIVER);
        // Tags attached to the cached path are what TrackInfo.fromFile will read through
        // MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "River Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Players");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Sessions");
        Audio507825 again = tap(start().get(), 1);
        host.runUntil(() -> again.loaded);
        assertEquals("River Song|Mivorio Players|Placeholder Sessions", trackDialog(again));
        // One request in total: the restarted screen found the file already cached.
        assertEquals(Integer.valueOf(1), hits.get("/river_song.mp3"));
    }

    /** A stream track has no local file: the blank dialog 2 opens and nothing is fetched. */
    @Test
    public void streamTrackOpensBlankDialogWithoutDownload() throws Exception {
        // Row 3 is a stream track: it resolves with no path, so the server gets no request.
        Audio507825 audio = tap(start().get(), 3);
        host.runUntil(() -> audio.loaded);
        assertEquals("||", trackDialog(audio));
        assertEquals("stream", audio.itemType);
        assertTrue(hits.isEmpty());
    }

    /** An unreadable file still opens dialog 2, with empty fields. */
    @Test
    public void unreadableFileOpensEmptyDialog() throws Exception {
        Audio507825 audio = start().get();
        // Downloaded first, so the tap finds the file in the cache; reading it then throws, so
        // TrackInfo is null.
        cache.startDownload(RIVER, false, false, null);
        host.runUntil(() -> cache.isDownloaded(RIVER));
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(cache.getFilePath(RIVER)), new IllegalArgumentException());
        tap(audio, 1);
        host.runUntil(() -> audio.loaded);
        assertEquals("||", trackDialog(audio));
    }

    /** A failed download keeps the error text ($16), ends in $19's toast and shows the text too. */
    @Test
    public void failedDownloadShowsErrorText() throws Exception {
        // Every request now gets a 503, so the download fails.
        failing = true;
        Audio507825 audio = tap(start().get(), 0);
        // Two toasts: the generic "unable to get track info" text and the error text.
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertNotNull(audio.errorMessage);
        assertFalse(audio.loaded);
        // Dialog 3 stays the last one shown; dialog 2 never opens on failure.
        assertEquals(Integer.valueOf(3), shadowOf(audio).getLastShownDialogId());
        assertTrue(ShadowToast.showedToast(audio.getString(R.string.unable_to_get_track_info)));
        assertEquals(audio.errorMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(cache.isDownloaded("http://localhost:8765/morning_walk.mp3"));
    }

    /**
     * Offline, the download cannot start: the no-connection text is kept and shown. Back online,
     * two tapped tracks download; after the last one the notification is gone and the cache file
     * holds both.
     */
    @Test
    public void offlineTapShowsNoConnectionThenDownloadsEndAndAreSaved() throws Exception {
        Audio507825 audio = start().get();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no network, startDownload returns false and TrackResolver reports the no-connection
        // text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(audio, 2);
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(audio.getString(R.string.no_connection), audio.errorMessage);
        assertEquals(audio.errorMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(audio.loaded);
        assertTrue(hits.isEmpty());

        // Back online, the same screen downloads rows 0 and 1 one after the other.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        for (int position : new int[] {0, 1}) {
            tap(audio, position);
            host.runUntil(() -> audio.loaded);
        }
        // Lets the remaining work finish before the notification and the cache file are checked.
        host.settle();
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        AudioCacheMap saved = AudioCacheMap.readFile(host.app, Audio507825.CACHE_FILE_NAME);
        assertTrue(saved.isDownloaded("http://localhost:8765/morning_walk.mp3") && saved.isDownloaded(RIVER));
    }
}
