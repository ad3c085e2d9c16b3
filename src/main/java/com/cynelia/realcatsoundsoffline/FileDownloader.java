/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the
 * request's own extras. onHandleIntent reads the request, and downloadFile resolves the target,
 * holds a Wi-Fi lock and hands the transfer to FileFetcher with a DownloadListener. Cancels arrive
 * through onStartCommand on the main thread before they are queued. It sets the cancelled flags,
 * which onProgress reports back to FileFetcher. sourceUrl and timestamp describe the download in
 * progress so a cancel can be matched to it.
 */
package com.cynelia.realcatsoundsoffline;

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

public class FileDownloader extends IntentService
{
    /**
     * Set at the start of each request and read by onStartCommand to decide whether a cancel
     * targets the running download.
     */
    private volatile String sourceUrl;
    /**
     * Request time from the TIMESTAMP extra, 0 when absent; a cancel carrying an older nonzero
     * time is ignored.
     */
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced per download; onStartCommand and onDestroy flag
     * it to stop the transfer.
     */
    DownloadListener listener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success, or when it already exists and overwrite is false.
     * Returns null on a null argument or an IOException, after an ERROR broadcast for the latter.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File destinationFile = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. toPath /x/cats with a guessed
        // purr.ogg gives /x/cats/purr.ogg.
        if (destinationFile.isDirectory())
        {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, fileName);
        }

        // An existing file counts as downloaded with no DOWNLOADING broadcast; onHandleIntent
        // still reports DOWNLOADED for it.
        if (!overwrite && destinationFile.exists())
            return destinationFile;

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        boolean complete = false;
        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it fully.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // A failed acquire is only logged and the download goes on without the lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ignored)
                {
                    ignored.printStackTrace();
                }
            }
            String path = destinationFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first so the FROM_URI and TO_PATH put below replace
            // any with the same keys.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);

            listener = new DownloadListener(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, listener);
            // Set whenever fetch returns without an IOException; whether it was cancelled is
            // judged separately by onHandleIntent.
            complete = true;
        }
        catch (IOException error)
        {
            error.printStackTrace();
            broadcastError(fromUri, error.getMessage(), originalIntent);
        }
        finally
        {
            // Released in finally so an exception cannot leave the lock held; isHeld covers a lock
            // that was never acquired.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        if (complete)
            return destinationFile;
        else
            return null;
    }

    /**
     * Reports a download that ended by cancellation, with the request's extras and source URL.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stopping the service also stops a running transfer through both the service and listener
        // flags.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was already handled in onStartCommand; it is no download of its own.
        if ("com.cynelia.realcatsoundsoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset per request so a cancel that arrived during an earlier download does not abort
        // this one.
        cancelled = false;
        sourceUrl = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.cynelia.realcatsoundsoffline.extra.TIMESTAMP", 0);

        final String toFile = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynelia.realcatsoundsoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.OVERWRITE", true);

        if (sourceUrl != null && toFile != null)
        {
            File result = downloadFile(sourceUrl,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite,
                    intent);
            // Cancellation wins over the result: a cancelled download reports CANCELLED, not
            // DOWNLOADED, even if a file came back.
            if (cancelled)
            {
                broadcastCancelled(sourceUrl, intent);
                return;
            }

            // A null result means downloadFile already broadcast an ERROR, so nothing more is
            // sent.
            if (result != null)
            {
                String filePath = result.getAbsolutePath();
                Intent intent2 = new Intent();
                intent2.setAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    intent2.putExtras(intent.getExtras());
                intent2.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", sourceUrl);
                intent2.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent2);
            }
        }
        else
        {
            // A missing URL or target path is reported as an ERROR; sourceUrl may be null here.
            broadcastError(sourceUrl,
                    getString(R.string.error_invalid_parameters),
                    intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null when the system restarts the service.
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals("com.cynelia.realcatsoundsoffline.FileDownloader.action.CANCEL"))
            {
                String fromUri = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
                long incomingTimestamp = intent.getLongExtra("com.cynelia.realcatsoundsoffline.extra.TIMESTAMP", 0);
                // A cancel request older than the current download must not cancel it
                boolean isPreviousOperation = incomingTimestamp != 0 && timestamp != 0 && incomingTimestamp < timestamp;
                // A cancel without FROM_URI stops whatever is running; an empty one stops nothing.
                // Otherwise the URL must match and not be older: with a current timestamp of 200 a
                // cancel stamped 150 is ignored, while 0 on either side skips the age check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUrl) && !isPreviousOperation)
                {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                }
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives FileFetcher's callbacks for one download and turns progress into PROGRESS
     * broadcasts.
     */
    private final class DownloadListener implements FileFetcher.DownloadCallback
    {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent originalIntent;

        DownloadListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Uses 5% of the total but never less than 2 MiB: 100,000,000 bytes gives 5,000,000,
            // and a total still at 0 gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2048 * 1024);
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long downloadedBytes)
        {
            if (!cancelled)
            {
                Intent intent = new Intent();
                intent.setAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PROGRESS_BYTES", downloadedBytes);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }
}
