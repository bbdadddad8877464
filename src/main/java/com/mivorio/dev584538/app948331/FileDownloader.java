/*
 * Downloads one URI per queued intent to a local file on the IntentService worker thread and
 * reports each stage as a local broadcast: DOWNLOADING, then PROGRESS updates, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the extras, and downloadFile resolves the target file,
 * holds a WiFi lock and hands the transfer to FileFetcher along with a DownloadProgressListener.
 * Cancel requests arrive on the main thread in onStartCommand, which matches them against the
 * volatile fromUri and timestamp of the current job and raises the shared cancelled flags. Every
 * broadcast carries the extras of the request intent so receivers can match it to their request.
 */
package com.mivorio.dev584538.app948331;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
    extends IntentService
{
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev584538.app948331.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev584538.app948331.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev584538.app948331.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev584538.app948331.FileDownloader.broadcast.CANCELLED";

    public static final String ACTION_CANCEL = "com.mivorio.dev584538.app948331.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev584538.app948331.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev584538.app948331.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev584538.app948331.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev584538.app948331.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev584538.app948331.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev584538.app948331.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev584538.app948331.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev584538.app948331.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev584538.app948331.extra.OVERWRITE";

    LocalBroadcastManager broadcastManager;

    /**
     * Raised by onStartCommand or onDestroy and checked after downloadFile returns, so that
     * CANCELLED is sent instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    DownloadProgressListener progressListener;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
     * to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null for null arguments or after an IOException, which it reports through broadcastError. It
     * throws IllegalArgumentException when a directory target gives no usable file name.
     */
    private File downloadFile( String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent )
    {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // An existing file is returned without any network access or DOWNLOADING broadcast, so the
        // caller reports it as DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;

        final WifiManager.WifiLock wifiLock;

        // WiFi lock
        {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        }

        try
        {
            if (wifiLock != null)
            {
                // With reference counting off, the single release in finally drops the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException uoe)
                {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            String toPathAbsolute = toFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                downloadingIntent.putExtras(originalIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener is kept in a field so that onStartCommand and onDestroy can flag the
            // transfer that is running.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // The listener's onProgress returns its cancelled flag, which is how a cancel reaches
            // a download that is still running.
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // Releasing in finally means the lock is dropped after success and after an
            // IOException alike.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return toFile;
    }

    private void broadcastCancelled( String fromUri, Intent originalIntent )
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(BROADCAST_CANCELLED);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            cancelIntent.putExtras(originalIntent);
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastError( String fromUri, String errorMessage, Intent originalIntent )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            errorIntent.putExtras(originalIntent);
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Both flags are raised so that a fetch still running sees the cancel through its listener
        // when the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Cancel intents reach this queue because onStartCommand still passes them to the
        // superclass, and they were already acted on there.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten by default.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing URI or path is reported as an error, carrying the request's extras, before any
        // file or network work.
        if (fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // cancelled is checked first, so a cancelled job reports CANCELLED even if downloadFile
        // returned a file. A null result without a cancel sends nothing here, because any error
        // was already broadcast.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (downloaded != null)
        {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((action != null) && (action.equals(ACTION_CANCEL)))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The cancel is rejected only when both timestamps are non-zero and the cancel is
                // older. For example, cancel 100 against job 200 gives false, so a stale cancel
                // cannot stop a newer download of the same URI, while a 0 on either side skips the
                // check.
                boolean timestampOk = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A cancel request without a URI cancels whatever is currently downloading
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    // Once stopped, the service goes through onDestroy, which raises the same
                    // flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents still go to the superclass, so they are queued and later reach
        // onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher progress callbacks to PROGRESS broadcasts and carries the per-download
     * cancel flag back to the fetch through onProgress's return value.
     */
    private final class DownloadProgressListener
        implements FileFetcher.ProgressCallback
    {
        private Intent originalIntent;
        private String fromUri;
        /**
         * Volatile; written from the main thread by cancel handling and read on the worker
         * thread.
         */
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener( String fromUri, Intent originalIntent )
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold()
        {
            final int MIN = 2 * 1024 * 1024; // 2 MB
            // Updates come every 5% of the total, but no more often than every 2 MB. A 100 MB
            // total gives 5 MB, a 10 MB total gives 2 MB, and an unknown total of 0 also gives 2
            // MB.
            return Math.max((int) (totalBytes * 0.05), MIN);
        }

        @Override
        public final boolean onProgress( long currentBytes )
        {
            // No progress is broadcast once the job is cancelled, and returning true tells the
            // caller to stop.
            if (!cancelled)
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes( long totalBytes )
        {
            // Stays 0 until set, and both the threshold and the progress broadcasts read it.
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Each progress broadcast repeats the request's extras and adds the URI, the bytes received so
     * far and the total, which may be 0 when the size is unknown.
     */
    private void broadcastProgress( String fromUri, long currentBytes, long totalBytes, Intent originalIntent )
    {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            progressIntent.putExtras(originalIntent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

}
