/*
 * Runs queued downloads on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each carrying
 * the request's extras plus the source URL. onHandleIntent reads the request, and downloadFile
 * resolves the target, holds a Wi-Fi lock and hands the connection to DownloadHelper with a
 * ProgressReporter. A CANCEL action is handled in onStartCommand on the main thread, never queued,
 * and sets the volatile flags that the worker and reporter read.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URL and timestamp of the request being handled, written by the worker thread and read by
     * onStartCommand to decide whether a cancel targets it.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and reset at the start of each request; checked
     * once downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate and used by every broadcast, so no broadcast can be sent before onCreate
     * has run.
     */
    LocalBroadcastManager broadcastManager;
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request extras are copied first, so the two extras put afterwards override any
     * same-named keys from the request.
     */
    private void broadcastError(String fromUrl, String errorMessage, Intent serviceIntent) {
        // Announce that we've finished, with an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (serviceIntent != null)
            broadcastIntent.putExtras(serviceIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUrl, Intent serviceIntent) {
        // Announce that the download was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (serviceIntent != null)
            broadcastIntent.putExtras(serviceIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Given to DownloadHelper.downloadToFile as its progress callback; it sends PROGRESS
     * broadcasts and hands back the cancel flag.
     */
    final class ProgressReporter implements DownloadHelper.ProgressCallback {
        /**
         * Kept apart from the service flag because the reporter reads it during the transfer;
         * onDestroy and onStartCommand set both.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * For example 100 MB gives 5,242,880 bytes, above the floor; 10 MB gives 524,288, so
         * 2,097,152 is used.
         */
        @Override
        public final int getChunkSize() {
            // Return 5% of file or 2MB minimum
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Broadcasts only while not cancelled, and returns the flag so the caller can see that a
         * cancel was requested.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the written file, the existing file when overwriting is off, or null after
     * broadcasting an error; a directory target gets a name guessed from the URL, and an
     * unguessable name throws IllegalArgumentException before the try, so no error broadcast is
     * sent for it.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimes, boolean overwriteExisting, Intent serviceIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File target = new File(toPath);
        if (target.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            target = new File(target, filename);
        }
        // Skips the network entirely and reports the existing file as downloaded.
        if (!overwriteExisting && target.exists())
            return target;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toFilename = target.getAbsolutePath();

            // Announce that we're starting
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (serviceIntent != null)
                broadcastIntent.putExtras(serviceIntent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.TO_PATH", toFilename);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Do the actual download of the file...
            reporter = new ProgressReporter(fromUri, new Intent(serviceIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type becomes a FileNotFoundException, which is an
                // IOException, so the catch below broadcasts it as an ERROR and returns null.
                if (unacceptableMimes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.downloadToFile(connection, target, reporter);
            }
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), serviceIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks any running download cancelled, so the worker reports CANCELLED instead of DOWNLOADED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread; cancelled is reset first so a
     * cancel aimed at an earlier request does not stop this one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        cancelled = false;
        downloadUrl = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev128364.app180894.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev128364.app180894.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev128364.app180894.extra.OVERWRITE", true);

        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked after the download returns, so a cancel wins even when a file was produced.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // Null here means an error broadcast was already sent, so nothing more is announced.
        if (toFile != null) {
            String toFilename = toFile.getAbsolutePath();

            // Announce that we're finished, with results
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev128364.app180894.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", downloadUrl);
            broadcastIntent.putExtra("com.mivorio.dev128364.app180894.extra.TO_PATH", toFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before queuing, which lets a cancel act while a download is still
     * running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev128364.app180894.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev128364.app180894.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored: running timestamp 500 with
                // cancel timestamp 400 fails, 500 or 600 passes, and 0 on either side skips the
                // check.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URL cancels whatever is running; an empty URL cancels nothing; otherwise
                // it must match the current URL.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUrl) && timestampOk)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    broadcastCancelled(downloadUrl, intent);
                }
                // Not queued: the cancel is done here and is no download.
                return START_NOT_STICKY;
            }
        }
        // Any other intent goes to the IntentService queue and reaches onHandleIntent in order.
        return super.onStartCommand(intent, flags, startId);
    }
}
