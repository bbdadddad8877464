/*
 * Tests the download service and its fetcher against a real HTTP server on a loopback port,
 * started anew for each test. The server is built by serve() and records every request's Accept
 * header. The service's local broadcasts are collected by a receiver, and each test waits on them
 * through host.runUntil. The release latch holds the /slow response in mid-body so the cancel test
 * can act while a transfer is running.
 */
package com.mivorio.dev584538.app948331;

import static com.mivorio.dev584538.app948331.FileDownloader.*;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/** FileDownloader and FileFetcher against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Body of every successful response, and the bytes a finished download must equal.
     */
    static final byte[] SONG = new byte[5000];

    static {
        // Each byte is its index truncated to eight bits, so the pattern repeats every 256 bytes;
        // for example, SONG[200] is (byte) 200, which is -56.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    private final Host host = new Host();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Server handler threads append to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Opened by tearDown and by the cancel test, it lets a held /slow response send the rest of
     * its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps every broadcast in order of arrival, so find() returns the earliest with an
            // action and count() counts them.
            got.add(intent);
        }
    };
    private HttpServer server;

    /**
     * Serves SONG as audio/mpeg at any path, except 404 at /missing*, text/html at /page* and,
     * at /slow*, the first 100 bytes, then the rest once release opens; records each Accept.
     */
    static HttpServer serve(List<String> accepts, CountDownLatch release) throws IOException {
        // Port 0 makes the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a request without an Accept header into the text "null" rather
            // than a null entry.
            accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            boolean missing = path.startsWith("/missing");
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, so a 404 answer carries only
            // headers.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                if (path.startsWith("/slow")) {
                    // Sends bytes 0 to 99 and sets start to 100, so the later write sends the
                    // remaining 4900 bytes.
                    out.write(SONG, 0, start = 100);
                    // Flushing lets the client receive the first 100 bytes while the handler
                    // waits, so the download is already under way when it is cancelled.
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                if (!missing) {
                    out.write(SONG, start, SONG.length - start);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        // Without a pool, a handler blocked on release would hold up every other request to the
        // server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        server = serve(accepts, release);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        // An IntentFilter matches a broadcast only if it lists every category the broadcast
        // carries, so broadcasts in the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        // Frees any /slow handler still waiting, so it does not block for up to 10 seconds after
        // the test.
        release.countDown();
        server.stop(0);
    }

    /**
     * The extra "tag" = 7 is not one the service knows about; the first test checks that it comes
     * back on the broadcasts.
     */
    private Intent download(String path, String toPath) {
        return new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url(server, path))
                .putExtra(EXTRA_TO_PATH, toPath).putExtra("tag", 7);
    }

    private Intent find(String action) {
        return got.stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    private long count(String action) {
        return got.stream().filter(i -> action.equals(i.getAction())).count();
    }

    private Intent run(Intent request, String action) throws Exception {
        host.app.startService(request);
        // Returns once the first broadcast with the wanted action has been recorded.
        host.runUntil(() -> find(action) != null);
        return find(action);
    }

    @Test
    public void downloadsIntoADirectoryAndReportsWithTheOriginalExtras() throws Exception {
        File dir = host.app.getFilesDir();
        // The destination is a directory, so the file name comes from the URL's last segment,
        // song.mp3.
        Intent done = run(download("/song.mp3", dir.getPath()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"), BROADCAST_DOWNLOADED);
        File file = new File(dir, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accepts.get(0));
        Intent progress = find(BROADCAST_PROGRESS);
        // The first progress broadcast already reports all 5000 of 5000 bytes.
        assertEquals(SONG.length, progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SONG.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        for (Intent broadcast : new Intent[] {find(BROADCAST_DOWNLOADING), progress, done}) {
            assertEquals(7, broadcast.getIntExtra("tag", 0)); // the original extras
        }
    }

    @Test
    public void refusedAnswersAndMissingParametersGiveErrors() throws Exception {
        File file = new File(host.app.getFilesDir(), "x.mp3");
        assertTrue(run(download("/missing.mp3", file.getPath()), BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        // Clearing makes the next run() wait for a fresh error instead of finding the earlier one.
        got.clear();
        ArrayList<String> html = new ArrayList<>(List.of("text/html"));
        Intent error = run(download("/page.mp3", file.getPath()).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, html), BROADCAST_ERROR);
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        // Neither refused answer may leave a file behind, partial or empty.
        assertArrayEquals(new String[0], host.app.getFilesDir().list());
        got.clear();
        // A missing destination path gives the invalid-parameters text as the error message.
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                run(download("/song.mp3", null), BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void anExistingFileCountsAsDownloadedWithoutOverwrite() throws Exception {
        File file = new File(host.app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1});
        run(download("/song.mp3", file.getPath()).putExtra(EXTRA_OVERWRITE, false), BROADCAST_DOWNLOADED);
        assertEquals(1, file.length());
        // No request reached the server, so the existing file was reported without any download.
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void cancelStopsTheDownloadOfItsUriOrAnyDownload() throws Exception {
        // The service is built and driven directly, so the cancel request can be delivered while
        // the first download is still running.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        File file = new File(host.app.getFilesDir(), "slow.mp3");
        downloader.onStartCommand(download("/slow.mp3", file.getPath()), 0, 1); // on its worker thread
        // Once the server has recorded a request, the handler has sent 100 bytes and is waiting on
        // release.
        host.runUntil(() -> !accepts.isEmpty());
        // A cancel naming this URI is answered at once with one cancelled broadcast.
        downloader.onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, url(server, "/slow.mp3")), 0, 2);
        host.runUntil(() -> count(BROADCAST_CANCELLED) == 1);
        // Lets the body finish, so the worker's read loop can reach the cancel flag.
        release.countDown();
        host.runUntil(() -> count(BROADCAST_CANCELLED) == 2); // the worker saw the flag
        assertNull(find(BROADCAST_DOWNLOADED));
        assertArrayEquals(new String[0], host.app.getFilesDir().list());
        // A cancel without a URI also yields a cancelled broadcast, the third here.
        downloader.onStartCommand(new Intent(ACTION_CANCEL), 0, 3);
        host.runUntil(() -> count(BROADCAST_CANCELLED) == 3);
        controller.destroy();
    }

    @Test
    public void fetcherReportsEachThresholdAndStopsWhenAsked() throws Exception {
        List<Long> seen = new ArrayList<>();
        File file = new File(host.app.getFilesDir(), "f.mp3");
        assertTrue(FileFetcher.download(url(server, "/f.mp3"), file, null, null, callback(seen, Long.MAX_VALUE)));
        // With a threshold of 2000 the trace is the negated total first, then 2000 and 4000, then
        // the final 5000, which is reported although it is not a multiple of 2000.
        assertEquals(List.of(-5000L, 2000L, 4000L, 5000L), seen);
        seen.clear();
        // The callback asks to stop at 2000, so download returns false and no report comes after
        // 2000.
        assertFalse(FileFetcher.download(url(server, "/g.mp3"), new File(file.getParent(), "g.mp3"), null, null, callback(seen, 2000)));
        assertEquals(List.of(-5000L, 2000L), seen);
        // The stopped download of g.mp3 leaves no file behind.
        assertArrayEquals(new String[] {"f.mp3"}, host.app.getFilesDir().list());
    }

    /** Threshold 2000; records the total (negated) and each report; stops at stopAt. */
    private static FileFetcher.ProgressCallback callback(List<Long> seen, long stopAt) {
        // onProgress returns true to ask the fetcher to stop; with stopAt = Long.MAX_VALUE it
        // never does.
        return new FileFetcher.ProgressCallback() {
            @Override
            public int getUpdateThreshold() {
                return 2000;
            }

            @Override
            public boolean onProgress(long bytes) {
                seen.add(bytes);
                return bytes >= stopAt;
            }

            @Override
            public void setTotalBytes(long total) {
                seen.add(-total);
            }
        };
    }
}
