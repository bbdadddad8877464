/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server from
 * FileDownloaderTest.serve. setUp binds the service through its ServiceBinder and registers a
 * recorder on LocalBroadcastManager: it keeps every cache broadcast in got, and for each progress
 * broadcast it keeps a copy of the download notification instead. Tests start work with service
 * intents built by request or with direct calls such as startDownload and switchCache, then wait
 * with host.runUntil or host.settle until find sees the expected broadcast. tearDown unregisters
 * the recorder, destroys the service and puts null under every cache-map name the tests use,
 * because receivers and the static maps last from one test to the next.
 */
package com.mivorio.dev584538.app948331;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService with its downloader, loader, saver and updater, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names, e.g. P +
     * "AudioCache.broadcast." + "DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev584538.app948331.";
    private final Host host = new Host();
    /**
     * Non-progress broadcasts in arrival order; find returns the first match, so a test that waits
     * for a later broadcast of the same action clears this list first.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * One copy of the download notification per progress broadcast, taken at that moment, because
     * the notification is gone once the download ends.
     */
    private final List<Notification> progress = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                // The service's own progress receiver was registered first and so runs first for
                // the same broadcast, so this reads the notification after the service has updated
                // it.
                progress.add(notification());
            } else {
                got.add(intent);
            }
        }
    };
    private HttpServer server;
    private AudioCacheService cache;
    private String song;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The latch already stands at zero, so any await on it returns at once.
        server = FileDownloaderTest.serve(new ArrayList<>(), new CountDownLatch(0));
        song = FileDownloaderTest.url(server, "/song.mp3");
        host.service(AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the service back out of its
        // callback, since captured locals must be effectively final.
        AudioCacheService[] bound = {null};
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast to ServiceBinder of AudioCacheService is unchecked because of erasure,
                // which is why setUp suppresses the warning.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes in a callback, not inside bindService, so the test waits until
        // onServiceConnected has filled the slot.
        host.runUntil(() -> bound[0] != null);
        cache = bound[0];
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS); // after the service's receiver
        // find matches by suffix, so the full names here let "AudioCache.broadcast.SAVED" be told
        // apart from the updater's SAVED, while a bare "SAVED" matches either.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(AudioCacheUpdater.BROADCAST_SAVED);
        // An intent filter matches only if it holds every category the intent carries, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        cache.onDestroy(); // its receivers would outlive the test in LocalBroadcastManager
        // The names switched to or loaded in these tests; clearing them keeps one test's cache map
        // from being found by the next.
        for (String name : new String[] {"alpha", "beta", "old"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private Notification notification() {
        // Null once the service has cancelled the download notification.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * An explicit intent for the service; url goes in FROM_URI and is null for cache-wide actions
     * such as SAVE_CACHE and LOAD_CACHE.
     */
    private Intent request(String action, String url) {
        return new Intent(host.app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private Intent find(String action) {
        // Suffix match on the action: ".LOADED" keeps its dot because "DOWNLOADED" also ends in
        // "LOADED".
        return got.stream().filter(i -> i.getAction().endsWith(action)).findFirst().orElse(null);
    }

    /** Downloads song through the DOWNLOAD intent; returns its cached path. */
    private String download() throws Exception {
        host.app.startService(request("DOWNLOAD", song));
        host.runUntil(() -> find("AudioCache.broadcast.DOWNLOADED") != null);
        return cache.getFilePath(song);
    }

    @Test
    public void downloadLandsInTheCacheAndIsAnsweredFromIt() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(request("DOWNLOAD", song).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.runUntil(() -> find("AudioCache.broadcast.DOWNLOADED") != null);
        String path = cache.getFilePath(song);
        // The file lies directly in the cache map's directory and keeps the URL's ".mp3"
        // extension.
        assertTrue(path.startsWith(cache.cacheMap.getDirectory() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(FileDownloaderTest.SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(song));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(song).status);
        assertEquals(path, find("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, find("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Every status change of the song, in order, from queueing to done.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), got.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE"))
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList()));
        assertEquals(FileDownloaderTest.SONG.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        // The notification was removed once the download finished.
        assertNull(notification());
        // The autoplay PendingIntent is sent as an ordinary broadcast, so it shows up in the
        // application's broadcast list and not in got.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL is still accepted, but the answer is ALREADY_IN_CACHE
        // with the same path rather than a new download.
        assertTrue(cache.startDownload(song, false, false, null));
        host.settle();
        assertEquals(path, find("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void offlineRefusedAndOverwrittenDownloads() throws Exception {
        String first = download();
        got.clear();
        assertTrue(cache.startDownload(song, true, false, null)); // overwrite: the old file goes
        host.runUntil(() -> find("AudioCache.broadcast.DOWNLOADED") != null);
        // DELETED reports the path of the replaced file.
        assertEquals(first, find("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(first).exists());
        assertTrue(new File(cache.getFilePath(song)).exists());

        String missing = FileDownloaderTest.url(server, "/missing.mp3");
        // A URL that will 404 is still accepted; the failure arrives later as an ERROR broadcast
        // naming the status code, and the item's status becomes ERROR.
        assertTrue(cache.startDownload(missing, false, false, null));
        host.runUntil(() -> find("ERROR") != null);
        assertTrue(find("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem(missing).status);

        // With no active network, startDownload returns false and no service start is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(FileDownloaderTest.url(server, "/other.mp3"), false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download();
        host.app.startService(request("DELETE", song));
        host.runUntil(() -> find("DELETED") != null);
        assertEquals(path, find("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(song));
        // Deleting resets the item to READY rather than removing it.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(song).status);
    }

    @Test
    public void cacheFilesAreSavedLoadedAndSurviveTheService() throws Exception {
        // Saves are written to the app file named "alpha", which is checked below.
        cache.switchCache("alpha", true);
        String path = download();
        host.runUntil(() -> find("AudioCache.broadcast.SAVED") != null); // after the last download
        assertTrue(host.app.getFileStreamPath("alpha").exists());
        got.clear();
        Intent save = request("SAVE_CACHE", null);
        // Nothing has changed since the save after the download, so an ONLY_IF_CHANGED save sends
        // no SAVED.
        host.app.startService(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertNull(find("SAVED"));
        host.app.startService(save);
        host.start(shadowOf(host.app).getNextStartedService()); // the save starts
        // At least two milliseconds pass between the save's start and the change made next.
        Thread.sleep(2);
        cache.cacheMap.setStatus(song, CacheItem.CacheItemStatus.DOWNLOADED); // a change while it runs
        host.runUntil(() -> find("SAVED") != null);
        got.clear();
        host.app.startService(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertNotNull(find("SAVED")); // that change was still unsaved
        host.app.startService(request("LOAD_CACHE", null));
        host.runUntil(() -> find(".LOADED") != null);

        // Destroys the service and forgets the static map, so the next service can find the cache
        // only through the "alpha" file on disk.
        cache.onDestroy();
        host.settle();
        AudioCacheService.putCacheMap("alpha", null); // a new process
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.switchCache("alpha", true);
        // Switching to "alpha" reads the file in the background, so the test waits for the entry
        // to appear.
        host.runUntil(() -> again.isDownloaded(song));
        assertEquals(path, again.getFilePath(song));
        again.onDestroy();
    }

    @Test
    public void aLoadedFileMergesIntoTheCurrentCacheAndIsDeleted() throws Exception {
        cache.switchCache("alpha", true);
        download();
        File file = new File(host.app.getCacheDir(), "old.mp3");
        Files.write(file.toPath(), new byte[] {1});
        // A second cache map with one entry whose file exists, written to app storage under "old".
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://x/old.mp3", file.getPath());
        old.setFlag("http://x/old.mp3", true);
        old.writeFile(host.app, "old");
        // "old" exists and "gone" does not; both are loaded with merging and deletion turned on.
        for (String name : new String[] {"old", "gone"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name)
                    .putExtra(P + "extra.MERGE_AND_DELETE", true));
        }
        // Waits until the loader has deleted "old" and has recorded a not-found flag for "gone".
        host.runUntil(() -> !host.app.getFileStreamPath("old").exists() && AudioCacheService.hasNotFoundFlag(host.app, "gone"));
        assertEquals("old", find(".LOADED").getStringExtra(P + "extra.FILENAME"));
        // The loaded entry joins the current "alpha" cache next to the song already there.
        assertTrue(cache.isDownloaded("http://x/old.mp3") && cache.isDownloaded(song));
        // After being merged and deleted, "old" also counts as not found.
        assertTrue(AudioCacheService.hasNotFoundFlag(host.app, "old"));
        // The current map stays registered under "alpha", and nothing is registered under "old".
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("alpha"));
        assertNull(AudioCacheService.getCacheMap("old"));
    }

    @Test
    public void aDownloadForAnotherCacheIsWrittenIntoItsFile() throws Exception {
        cache.switchCache("alpha", true);
        host.settle();
        // The download is requested while "alpha" is current; the switch to "beta" comes before it
        // finishes.
        assertTrue(cache.startDownload(song, false, false, null));
        cache.switchCache("beta", true);
        host.runUntil(() -> find("AudioCache.broadcast.DOWNLOADED") != null);
        // The updater announces that it wrote the finished download into the map it was requested
        // for, naming the URL as KEY and the file as PATH.
        Intent saved = find("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(song, saved.getStringExtra(P + "extra.KEY"));
        String path = saved.getStringExtra(P + "extra.PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap alpha = AudioCacheMap.readFile(host.app, "alpha");
        assertTrue(alpha.isDownloaded(song));
        assertEquals(path, alpha.getFilePath(song));
        // The current map, now "beta", never gets the entry.
        assertFalse(cache.isDownloaded(song));
    }
}
