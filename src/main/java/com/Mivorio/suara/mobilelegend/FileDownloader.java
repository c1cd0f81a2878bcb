/*
 * An IntentService that downloads one URI to a file for each queued request on its worker thread
 * and reports every stage through local broadcasts that carry the request's extras. onHandleIntent
 * reads the request, downloadFile resolves the target file and holds a Wi-Fi lock, and Downloader
 * does the transfer while a ProgressListener reports it. The result is then broadcast as
 * downloaded, cancelled or error. Cancel intents are handled at once in onStartCommand on the main
 * thread. There they set the shared cancelled flag and the listener's flag, which onProgress
 * returns to Downloader. sourceUri and timestamp hold the running request so that a cancel can be
 * matched against it.
 */
package com.Mivorio.suara.mobilelegend;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast method sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The running request's URI, written on the worker thread and read by onStartCommand on the
     * main thread, hence volatile.
     */
    private volatile String sourceUri = null;
    /**
     * Request time of the running download; 0 when the intent had no timestamp extra, which makes
     * any matching cancel apply.
     */
    private volatile long timestamp;
    /**
     * Raised by a matching cancel or by onDestroy and checked once downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, kept so that a cancel can reach the callback Downloader is
     * polling.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raise both flags so that a transfer still running on the worker thread sees the
        // cancellation.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File downloadedFile;

        // Cancels were already handled in onStartCommand; the queued copy only completes its start.
        if ("com.Mivorio.suara.mobilelegend.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        sourceUri = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.Mivorio.suara.mobilelegend.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.Mivorio.suara.mobilelegend.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing overwrite extra means an existing file is downloaded again.
        boolean overwriteExisting = intent.getBooleanExtra("com.Mivorio.suara.mobilelegend.extra.OVERWRITE", true);
        // The error broadcast may carry a null URI here.
        if (sourceUri == null || destinationPath == null) {
            broadcastError(
                    sourceUri,
                    getString(R.string.error_invalid_parameters),
                    intent
            );
            return;
        }

        downloadedFile = downloadFile(
                sourceUri,
                destinationPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwriteExisting,
                intent
        );
        // Cancellation takes precedence: a cancelled run broadcasts cancelled even if a file came
        // back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Null means an error has already been broadcast by downloadFile.
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the written file, the existing file when overwriting is off, or null after
     * broadcasting an IOException. An IllegalArgumentException for an unguessable name is not
     * caught and leaves onHandleIntent.
     */
    private File downloadFile(String sourceUri, String destinationPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwriteExisting, Intent intent) {
        WifiLock wifiLock = null;
        File destinationFile;

        if (sourceUri == null || destinationPath == null) return null;

        destinationFile = new File(destinationPath);
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }

        // An existing file is returned without a downloading broadcast, and onHandleIntent still
        // reports it as downloaded.
        if (!overwriteExisting && destinationFile.exists()) return destinationFile;

        WifiManager wifiService =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Announces the resolved absolute path before any bytes are fetched.
            broadcastDownloading(sourceUri, destinationFile.getAbsolutePath(), intent);

            // The listener is stored before the transfer starts, so a cancel arriving mid-download
            // can flag it. It gets its own copy of the request intent.
            Downloader.download(
                    sourceUri,
                    destinationFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    progressListener = new ProgressListener(sourceUri, new Intent(intent))
            );
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage(), intent);
            return null;
        } finally {
            // Released on success and on failure; isHeld covers the case where acquire failed.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
            }
        }

        return destinationFile;
    }

    /**
     * Each broadcast copies all of the request's extras first, then overwrites the URI and path
     * keys with the values passed in.
     */
    private void broadcastDownloaded(String sourceUri, String destinationPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", sourceUri);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", destinationPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String sourceUri, String destinationPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", sourceUri);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TO_PATH", destinationPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends bytes done and the total known so far, which is 0 if Downloader never set it.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", fromUri);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other broadcasts, this one copies extras only when the source intent has any.
     */
    private void broadcastCancelled(String sourceUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", sourceUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception or a string resource.
     */
    private void broadcastError(String sourceUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Mivorio.suara.mobilelegend.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI", sourceUri);
        intent.putExtra("com.Mivorio.suara.mobilelegend.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * download is still running on the worker thread. The cancel intent is still passed to super
     * and queued, and onHandleIntent later skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.Mivorio.suara.mobilelegend.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.Mivorio.suara.mobilelegend.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.Mivorio.suara.mobilelegend.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean isMostControl =
                        cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // && binds tighter than ||, so a cancel with no URI always applies. Otherwise the
                // URI must be non-empty and equal the running one, and the time check must pass: a
                // cancel at 1000 stops a download started at 900, while one at 800 is ignored.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(sourceUri) && isMostControl) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    // Stopping the service leads to onDestroy, which raises the flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback for one download. It remembers the total size Downloader reports and turns progress
     * calls into broadcasts until it is flagged as cancelled.
     */
    private final class ProgressListener implements Downloader.Callback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // With 100 MiB total this gives 5 MiB; with 10 MiB, 5% is 0.5 MiB, so the 2 MiB floor
            // (2097152 bytes) is used, as it is before any total is set.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast after a cancel, and the flag is returned so Downloader
            // learns of it on its next report.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }
}
