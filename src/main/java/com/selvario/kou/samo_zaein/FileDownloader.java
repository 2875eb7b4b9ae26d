/*
 * Each download request is queued on a single-thread executor, while cancel requests are recorded
 * at once on the main thread in cancelTimes, which the worker checks before and during every
 * transfer. The main thread counts queued downloads and stops the service by the latest start id
 * once that count falls to zero. A transfer streams into a sibling .part file and sends throttled
 * progress broadcasts. Only a complete, uncancelled file is renamed into place.
 */
package com.selvario.kou.samo_zaein;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that downloads remote files into the audio cache, one at a time in the order asked
 * for. An intent without an action downloads FROM_URI into TO_PATH; the action CANCEL stops the
 * downloads of FROM_URI that were asked for before it. Each download is reported by local
 * broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) that carry the extras
 * of its request.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
    /**
     * Event and extra names are appended to these prefixes, as in BROADCAST + "DOWNLOADED", so
     * senders and receivers must build the same strings.
     */
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    /**
     * These timeouts bound how long one stalled download can hold the only worker thread and delay
     * every request queued behind it.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Progress is broadcast at most once per interval, tested after each chunk is written.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // ---------------------------------------------------------------
    private LocalBroadcastManager broadcastManager;
    private ExecutorService executor;
    private Handler handler;

    /**
     * TIMESTAMP of the latest CANCEL for each uri; a download asked for at or before it is
     * cancelled.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

    // main thread only
    private int pendingDownloads;
    /**
     * Passed to stopSelf, which stops nothing if a newer start command has arrived since, so that
     * newer command keeps the service alive.
     */
    private int lastStartId;

    // ---------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // One worker thread per service instance. shutdownNow in onDestroy discards any queued
        // requests that have not started yet.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded for every command, whether cancel or download, so the stop request always names
        // the newest one.
        lastStartId = startId;
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(uri != null) {
                // A cancel without TIMESTAMP uses the current time, cancelling every request for
                // the uri made up to now. Only the latest time per uri is kept, and no entry is
                // ever removed.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        else if(intent != null) {
            final Intent request = intent;
            // The count goes up on the main thread before queueing and down there after the
            // download, so stopIfIdle never sees zero while work is queued or running.
            pendingDownloads++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    // Posting back keeps every read and write of the counter on the main thread,
                    // so it needs no synchronization.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingDownloads--;
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        stopIfIdle();
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing its process.
        return Service.START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if(pendingDownloads == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // a running download sees the interrupt and reports CANCELLED
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---------------------------------------------------------------
    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        // Interruption counts as a cancel as well, so shutdownNow ends a running transfer. For
        // example, a cancel stamped 1000 cancels requests stamped 1000 or earlier, but not one
        // stamped 1001.
        return Thread.currentThread().isInterrupted() || (cancelTime != null && cancelTime >= timestamp);
    }

    private void broadcast(String event, Intent request, long bytesRead, long totalBytes, String error) {
        final Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a broadcast to its request
        // by FROM_URI, TO_PATH or any extra the sender added.
        intent.putExtras(request);
        if("PROGRESS".equals(event)) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead);
            intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        }
        if(error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String event, Intent request) {
        broadcast(event, request, 0, 0, null);
    }

    /**
     * Runs on the executor. The file is written next to TO_PATH and renamed when complete, so a
     * file at TO_PATH is always whole: without OVERWRITE one that is already there counts as
     * downloaded.
     */
    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        final String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel recorded for its uri cancels it, even
        // one sent before the request.
        final long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if(uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcast("ERROR", request, 0, 0, "Nothing to download");
            return;
        }
        // This check runs before any network work, so a request cancelled while waiting in the
        // queue costs nothing.
        if(isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", request);
            return;
        }
        final File file = new File(path);
        if(file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        final File partFile = new File(path + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if(connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection)connection;
                // getResponseCode performs the request. Any status outside 200 to 299, such as
                // 404, throws and ends in an ERROR broadcast.
                final int code = http.getResponseCode();
                if(code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
            }
            // e.g. an HTML error page served with status 200 instead of the audio file
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptable != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html". The listed types
                // are lowercased too, so case never matters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for(String type : unacceptable) {
                    if(mimeType.equals(type.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            final long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS, since the current time
            // minus 0 far exceeds the interval.
            long lastProgress = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            // The nested finally blocks close both streams even when a read or write throws.
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[16 * 1024];
                    int count;
                    while(!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytesRead += count;
                        final long now = System.currentTimeMillis();
                        if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            broadcast("PROGRESS", request, bytesRead, totalBytes, null);
                        }
                        // This is checked after every chunk of up to 16 KiB, so once a cancel
                        // arrives, at most the chunk being handled is still written.
                        cancelled = isCancelled(uri, timestamp);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            // Checking once more means a cancel that arrives after the last chunk still discards
            // the file instead of publishing it.
            if(cancelled || isCancelled(uri, timestamp)) {
                partFile.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // The old file is deleted first so the rename does not depend on replacing its target.
            // Because && binds tighter than ||, a failed delete throws without trying the rename.
            if(file.exists() && !file.delete() || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcast("DOWNLOADED", request);
        }
        catch(IOException | RuntimeException e) {
            // On any failure the .part file is removed, whether or not it was created. An empty or
            // null message falls back to the exception's toString.
            partFile.delete();
            final String message = e.getMessage();
            broadcast("ERROR", request, 0, 0, message != null && message.length() > 0 ? message : e.toString());
        }
        finally {
            if(connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).disconnect();
            }
        }
    }
}
