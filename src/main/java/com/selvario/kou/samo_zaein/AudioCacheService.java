/*
 * Android service that owns the audio cache for one named cache file at a time, kept in currentMap
 * and currentFile. It hands the slow work to other services: AudioCacheLoader loads a cache,
 * AudioCacheSaver saves one, FileDownloader fetches files, AudioCacheUpdater records downloads in
 * another cache, and FileDeleteTask deletes files. Each of them reports back by local broadcast to
 * one of the four inner receivers, which update the map, the queue and the download counter. The
 * static caches registry lets those services and the receivers reach a map by its filename. While
 * a download started by download() is running, the service stays in the foreground with one
 * progress notification. Unsaved changes are found by comparing lastUpdateTime with lastSaveTime,
 * and the cache is saved whenever the download count drops back to zero and again in onDestroy.
 * onCreate must run first, because it sets broadcastManager and registers the receivers.
 */
package com.selvario.kou.samo_zaein;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that handles:
 * - downloads into the audio cache
 * - saving and loading the cache to and from disk
 * - merging modifications between different AudioCacheMaps
 */
public class AudioCacheService extends Service
        implements CacheRefresher {
    // ---------------------------------------------------------------
    private static Map<String,AudioCacheMap> caches;

    /**
     * Static registry from cache filename to its map, created on first use as a ConcurrentHashMap.
     * A null or empty filename is ignored. A null map removes the entry, so registerMap("a", m)
     * followed by registerMap("a", null) makes getMap("a") return null again.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap getMap(String filename) {
        if(filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    // ---------------------------------------------------------------
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate and unregistered and set to null in
     * onDestroy, so a non-null field means the receiver is live.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map that becomes current. Each state change stamps lastUpdateTime, which
     * makes hasUnsavedChanges() true until a later save succeeds. It then broadcasts STATUS_CHANGE
     * and forwards the change to the external listener, if one is set.
     */
    private CacheRefresher.Listener statusListener = new Listener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(listener != null) {
                listener.onStateChanged(key,status);
            }
        }
    };

    // ---------------------------------------------------------------
    private long lastSaveTime;
    /**
     * lastUpdateTime is the time of the last change, and lastSaveTime is the start time of the
     * last successful save. saveStartTime holds the start time of the running save until its SAVED
     * reply copies it into lastSaveTime.
     */
    private long lastUpdateTime;
    private long saveStartTime;

    /**
     * An empty currentFile means no cache file has been chosen yet. A non-empty pendingFile is
     * loaded as soon as the running save ends, and it is cleared once its load starts.
     */
    private String currentFile = "";
    private String pendingFile = "";
    /**
     * Name of the file whose load or save is running. It is used to skip a second start for the
     * same file and to match loader and saver replies. Each is reset to "" when its reply arrives
     * and again in onCreate and onDestroy.
     */
    private String loadingFile;
    private String savingFile;

    /**
     * Number of downloads started through download() that have not yet reported an end. It is
     * decremented by the receivers and clamped at 0. Reaching 0 triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;

    // ---------------------------------------------------------------
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        // Turns the map's file-deletion results into a DELETED broadcast or, on failure, an ERROR
        // broadcast with a localized message that contains the path.
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // ---------------------------------------------------------------
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    // ---------------------------------------------------------------
    private CacheRefresher.Listener listener;

    // ---------------------------------------------------------------
    private static final String SHARED_PREFS =
            "AudioCacheService";
    /**
     * Keys in the private SharedPreferences are NOTFOUND_PREFIX plus a cache filename, so
     * "old.cache" is stored as "notfound_old.cache". mergeCache skips any file marked this way.
     */
    private static final String NOTFOUND_PREFIX =
            "notfound_";

    // ---------------------------------------------------------------
    private static void markNotFound(Context context, String filename) {
        // Records that the file is gone or already merged, so mergeCache will not try it again.
        // apply() writes the change in the background.
        if(filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    String key = NOTFOUND_PREFIX+filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    // ---------------------------------------------------------------
    private void saveIfChanged() {
        // Called when the download count reaches 0 and in onDestroy. It saves currentMap under
        // currentFile only if something changed since the last successful save.
        if(hasUnsavedChanges()) {
            startSaver(currentFile,currentMap);
        }
    }

    // ---------------------------------------------------------------
    private void startSaver(String filename, AudioCacheMap map) {
        // Skips the request when this same file is already being saved. The intent carries only
        // the filename, so the map is registered under that name first. saveStartTime is taken
        // before the start, so a change made while the save runs stays newer than lastSaveTime
        // once the save finishes.
        if(filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // ---------------------------------------------------------------
    // sets the given file as the current file
    private void setCurrent(String filename, boolean merge) {
        // Takes one of two paths. If nothing is registered under filename, a fresh empty map
        // becomes current, is registered, and a load is started; the loader's LOADED reply comes
        // back through setCurrent(file, true). Otherwise the registered map is reused, the
        // listeners are reattached, and when merge is set the old map's items are merged into it
        // so that changes made before the switch are kept.
        AudioCacheMap oldMap = currentMap;
        AudioCacheMap newMap = getMap(filename);
        if(newMap == null) {
            newMap = new AudioCacheMap(mapListener);
            newMap.statusListener = statusListener;
            currentMap = newMap;
            registerMap(filename, currentMap);
            loadFile(filename);
        }
        else {
            // note: here we use the map of a file that had already been in the cache
            // we merge the items from the old map so that any changes are not lost
            newMap.listener = mapListener;
            newMap.statusListener = statusListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if(merge && oldMap != null && newMap != oldMap) {
                newMap.mergeFrom(oldMap);
            }
            currentMap = newMap;
        }
        // currentFile is changed only after currentMap, so both already name the new file when the
        // receivers next compare against currentFile.
        currentFile = filename;
    }

    // ---------------------------------------------------------------
    private boolean hasUnsavedChanges() {
        // For example, a change at 5000 ms after a save that started at 4000 ms gives 5000 > 4000,
        // which counts as unsaved. The same is true of a change made at 4500 ms while that save
        // ran.
        return lastUpdateTime > lastSaveTime;
    }

    // ---------------------------------------------------------------
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the notification once and reuses it. Download start and progress updates therefore
     * change the same notification, on the "audio_cache" channel that onCreate creates on Android
     * O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder;

        if(notificationBuilder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        else {
            builder = notificationBuilder;
        }
        return builder;
    }

    // ---------------------------------------------------------------
    final void loadFile(String filename) {
        // Ignores a null or empty name and a file that is already loading. The reply is handled by
        // AudioCacheLoaderReceiver. If the file was waiting in pendingFile, it stops waiting
        // because its load has now started.
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                final Intent intent =
                        new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if(filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    // ---------------------------------------------------------------
    private void saveCache(String filename) {
        // Whatever filename is given, the content written is currentMap.
        startSaver(filename,currentMap);
    }

    // ---------------------------------------------------------------
    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        // Changes go through the map, whose statusListener then stamps lastUpdateTime and
        // broadcasts STATUS_CHANGE.
        if(currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    // ---------------------------------------------------------------
    @Override
    public final void setProgress(String key, int progress) {
        if(currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A uri already in queuedFiles returns true at once, so repeated requests do not start a
        // second download or raise activeDownloads twice.
        if(isQueued(uri)) {
            return true;
        }
        if(currentMap == null || uri == null || uri.length() == 0) {
            return false;
        }
        // With overwrite false, a cached entry whose file still exists on disk is only marked
        // READY and announced with ALREADY_IN_CACHE. A cached entry whose file has gone falls
        // through and is downloaded again.
        if(!overwrite && currentMap.isCached(uri)) {
            // file is in the cache
            final String path = currentMap.getPath(uri);
            final File file = new File(path);
            // check if file actually exists on disk
            if(file.exists()) {
                currentMap.setState(uri,CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // When CacheSettings is disabled, the method returns false for anything that was not
        // handled above.
        if(CacheSettings.isEnabled()) {
            // Only a queued download is counted in activeDownloads and put in the foreground. The
            // receivers lower the count and leave the foreground when it reaches 0.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            currentMap.setState(uri,CacheItem.CacheState.QUEUED);
            // The cache directory is created before a path inside it is generated. The result of
            // mkdirs() is not checked.
            new File(currentMap.getCacheDir()).mkdirs();
            // The generated path is stored in the map first, and TO_PATH is then read back from
            // the map so that the downloader and the map agree on it.
            final String path = currentMap.generatePath(uri);
            currentMap.setPath(uri, path);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", currentMap.getPath(uri));
            intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if(autoPlayIntent != null) {
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader always receives OVERWRITE false here. The overwrite argument only
            // decides whether the cached-file shortcut above is tried.
            intent.putExtra("com.example.audioapp.extra.OVERWRITE",false);
            final ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // The uri is queued only after the service start call. The DOWNLOADED, CANCELLED and
            // ERROR handlers in the receivers remove it again.
            addQueued(uri);
            return true;
        }
        return false;
    }

    @Override
    public final boolean downloadFile(String url) {
        // Plain download with no overwrite, no autoplay and no autoplay intent.
        return download(url, false, false, null);
    }

    // ---------------------------------------------------------------
    public final void mergeCache(String filename) {
        // filename must not be null. A file already marked not-found, or the current file, is
        // skipped. Otherwise a MERGE_AND_DELETE load is started, and AudioCacheLoaderReceiver
        // merges the result and deletes the file.
        if(filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                if (preferences != null) {
                    String key = NOTFOUND_PREFIX + filename;
                    notFound = preferences.getBoolean(key, false);
                }
            }
            if(!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // ---------------------------------------------------------------
    private Set<String> queuedFiles;

    // ---------------------------------------------------------------
    final boolean isQueued(String uri) {
        // False when nothing is queued, because queuedFiles is then null.
        return queuedFiles != null &&
                uri != null && queuedFiles.contains(uri);
    }

    // ---------------------------------------------------------------
    private void addQueued(String uri) {
        // The set is created on first use. The receivers set it back to null when it empties, so
        // isQueued depends on the null check.
        if(queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(uri);
    }

    // ---------------------------------------------------------------
    // broadcasting messages to the outside
    final void broadcastLoaded(String filename) {
        // All outgoing messages go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
        // receivers in this process that are registered for that category get them.
        // broadcastManager is set in onCreate.
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used when no specific file or text is
     * available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * state must not be null, because its name() is sent as STATUS.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.STATUS", state.name());
        intent.putExtra("com.example.audioapp.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audioapp.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, with the cache filename as FILENAME.
     */
    final void broadcastCancelled(String file) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for each completed download the service hears of, with the source uri and the local
     * path.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------
    // public interface
    // ---------------------------------------------------------------
    @Override
    public final boolean deleteCache(String uri) {
        // Returns false when there is no map, the uri is empty, caching is disabled or the uri is
        // not cached. Every cached uri returns true, even when the path is empty or the file is
        // already missing; in the missing case the entry is reset to not downloaded and READY
        // without any broadcast.
        if (currentMap != null && uri != null && uri.length() > 0 &&
                CacheSettings.isEnabled()) {
            if (currentMap.isCached(uri)) {
                final String path = currentMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background. The map is updated and DELETED is
                        // broadcast only in the callback, after the delete succeeds.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentMap.setDownloadedFlag(uri, false);
                                    currentMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        currentMap.setDownloadedFlag(uri, false);
                        currentMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------
    @Override
    public final CacheItem getItem(String uri) {
        // After onDestroy has cleared currentMap, callers get CacheItem.empty() instead of null.
        if(currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    // ---------------------------------------------------------------
    public final boolean isCached(String url) {
        if(currentMap != null) {
            return currentMap.isCached(url);
        }
        else {
            return false;
        }
    }

    // ---------------------------------------------------------------
    @Override
    public final void cancelDownload(String uri) {
        // Only a QUEUED or DOWNLOADING uri is cancelled, by sending the CANCEL action to
        // FileDownloader. The map changes only when the downloader's CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if(currentMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = currentMap.getState(uri);
            if(state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent =
                        new Intent("com.example.audioapp.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean hasEntry(String uri) {
        return currentMap != null &&
                currentMap.hasEntry(uri);
    }

    // ---------------------------------------------------------------
    @Override
    public final String getPath(String url) {
        // Returns "" when there is no map; otherwise whatever the map returns.
        String path = "";
        if(currentMap != null) {
            path = currentMap.getPath(url);
        }
        return path;
    }

    // ---------------------------------------------------------------
    public final void setCurrentFile(String filename) {
        // filename must not be null. Before switching, the outgoing map is registered under its
        // own name and saved. Merge is true only when no file was current before: entries made
        // before any file was chosen are merged into a map already registered for filename. A
        // switch from "a" to "b" uses b's registered map unchanged.
        if(filename.length() > 0) {
            if(currentMap != null) {
                if(filename.equals(currentFile)) {
                    return;
                }
                if(currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, currentMap);
                    saveCache(currentFile);
                }
            }
            setCurrent(filename,currentFile == null || currentFile.length() == 0);
        }
    }

    // ---------------------------------------------------------------
    @Override
    public final void setDownloadedFlag(String uri, boolean flag) {
        if(currentMap != null) {
            currentMap.setDownloadedFlag(uri,flag);
        }
    }

    // ---------------------------------------------------------------
    // broadcast receivers
    // ---------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from AudioCacheLoader, both plain loads and the MERGE_AND_DELETE
            // loads started by mergeCache.
            final String action = intent.getAction();
            String file;
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // special case: if MERGE_AND_DELETE is specified we
                // take the cache of file and merge it to the current cache
                // before deleting it from the disk
                if(file != null && file.length() > 0) {
                    // The loaded map of the other file is registered under its name. The current
                    // items are merged into it, and it becomes currentMap under currentFile. Its
                    // file in the app's private files directory is then deleted in the background,
                    // marked not-found and dropped from the registry under its old name.
                    // lastUpdateTime is stamped so that the merged content counts as unsaved.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if(file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap map = getMap(file);
                            if(map != null) {
                                if(map != null) {
                                    map.listener = mapListener;
                                    map.statusListener = statusListener;
                                    if(map != currentMap &&
                                            currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;
                                    registerMap(currentFile,currentMap);
                                }
                                File theFile = getFileStreamPath(file);
                                final String path = theFile.getAbsolutePath();
                                if (theFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // ignore
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current; a late reply
                        // for a file switched away from is ignored. setCurrent(file, true) takes
                        // the map now registered under the name and, if it differs from
                        // currentMap, merges currentMap into it, so entries added during the load
                        // are kept.
                        if (file.equals(currentFile)) {
                            setCurrent(file,true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if(loadingFile != null && loadingFile.equals(file)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A missing file in a merge request is just recorded so mergeCache won't retry it.
                // A missing file in the awaited plain load is reported as a generic error.
                if(intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this,file);
                }
                else if(loadingFile != null && loadingFile.equals(file)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors in merge loads are dropped without a broadcast. Only the awaited plain
                // load reports one.
                if(!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if(loadingFile != null && loadingFile.equals(file)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Replies for any file other than savingFile are ignored. lastSaveTime is set only
                // here, on success, to the time the save started, so a change made while it ran
                // still counts as unsaved. Cancel and error leave it alone, so the changes still
                // count as unsaved.
                if(filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    // broadcast out
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioapp.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // Whether the save succeeded, was cancelled or failed, the loader is free to
                    // start a pending load once savingFile is cleared, so each of the three
                    // branches ends the same way.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads that belong to another cache file. Only SAVED broadcasts DOWNLOADED and
            // triggers autoplay. CANCELLED and ERROR only release the queue slot and the count.
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if(key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if(autoplay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) {
                            // A pending intent cancelled by its owner is skipped without error.
                            try { autoPlayIntent.send(); }
                            catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // Only a queued key counts against activeDownloads. For example, a count of 1
                    // becomes 0, which saves any changes and removes the foreground notification
                    // with stopForeground(true).
                    if(isQueued(key)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(key);
                            if(queuedFiles.size() == 0) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key,path);
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(queuedFiles != null) {
                        queuedFiles.remove(key);
                        if(queuedFiles.size() == 0) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if(key != null && key.length() > 0 && isQueued(key)) {
                    if(queuedFiles != null) {
                        queuedFiles.remove(key);
                        if(queuedFiles.size() == 0) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // AUDIO_CACHE_FILENAME names the cache file that was current when the download was
            // started. Events for another file are still applied to the current map when that map
            // already has an entry for the uri.
            String file = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = file != null && file.equals(currentFile);
            // Marks the uri DOWNLOADING and queues it, so a download the service hears of counts
            // as queued even if it did not start it. It then rebroadcasts the event with the
            // target path.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri))) {
                    final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    currentMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addQueued(uri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent
                        .getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if(isCurrentFile || currentMap.hasEntry(uri)) {
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        currentMap.setDownloadedFlag(uri, true);
                        currentMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY",
                                        false);
                        if(autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null) {
                                try { autoPlayIntent.send(); }
                                catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // The counter is lowered for downloads of the current file and for queued
                        // downloads of another file. For example, a download started under "a"
                        // that finishes after a switch to "b", whose map has the uri, is still
                        // queued and so lowers the count.
                        boolean updateActiveDownloads = isCurrentFile;
                        if(!isCurrentFile &&
                                isQueued(uri)) {
                            updateActiveDownloads = true;
                        }
                        if(queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if (queuedFiles.size() == 0) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if(updateActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // ---------------------------------------------------------------
                    // if the file we just downloaded belongs to another AudioCache map,
                    // it is recorded in that map as well
                    // ---------------------------------------------------------------
                    if(!isCurrentFile) {
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (file != null && file.length() > 0 && uri != null &&
                                uri.length() > 0 && path != null &&
                                path.length() > 0) {
                            // The updater receives all of the downloader's extras plus the owning
                            // file, key and path. Its reply comes back as
                            // AudioCacheUpdater.broadcast.SAVED.
                            final Intent mergeIntent =
                                    new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if(intent != null) {
                                mergeIntent.putExtras(intent.getExtras());
                            }
                            mergeIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", file);
                            mergeIntent.putExtra("com.example.audioapp.extra.KEY", uri);
                            mergeIntent.putExtra("com.example.audioapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,mergeIntent);
                        }
                    }
                }
            }
            // ---------------------------------------------------------------
            else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent
                        .getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri))) {
                    // Progress only updates the notification and leaves the map alone.
                    long bytesRead = intent.getLongExtra(
                            "com.example.audioapp.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra(
                            "com.example.audioapp.extra.TOTAL_BYTES",
                            0);
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    if(path == null) {
                        path = "";
                    }
                    else {
                        // Only the last segment after '/' or '\' is shown, so
                        // "/data/cache/song.mp3" is displayed as "song.mp3".
                        int i = path.lastIndexOf('/');
                        if(i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if(i >= 0) {
                            path = path.substring(i+1);
                        }
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(path)
                                    .setProgress(
                                            (int)totalBytes,
                                            (int)bytesRead,
                                            false)
                                    .build();
                    // The same id as in startForeground is used, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }
            // ---------------------------------------------------------------
            else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent
                        .getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri))) {
                    // The state is set to CANCELLED for any known uri. The count is lowered only
                    // for downloads of the current file or queued ones.
                    currentMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    if(isCurrentFile || isQueued(uri)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if(queuedFiles.size() == 0) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri))) {
                    // The downloader's error text is passed on when present; otherwise a generic
                    // error is sent.
                    currentMap.setState(uri, CacheItem.CacheState.ERROR);
                    final String error =
                            intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0) {
                        broadcastErrorMessage(uri, error);
                    }
                    else {
                        broadcastError();
                    }
                    if(isCurrentFile || isQueued(uri)) {
                        if(queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if(queuedFiles.size() == 0) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    // ---------------------------------------------------------------
    @Override
    public void onCreate() {
        // broadcastManager is set first because the receivers and every broadcast method depend on
        // it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later. This one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_MAP with a fresh map, so that status changes
        // on the current map reach statusListener.
        if (currentMap == null ||
                currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered only if it is not already live, and the matching in-flight
        // name is reset at the same time.
        if(downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,intentFilter);
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,intentFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,intentFilter);
            }
        }
    }

    // ---------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no replies arrive while the service is torn
        // down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The last save must run before currentMap is cleared, because startSaver registers that
        // map under currentFile for the saver.
        saveIfChanged();
        if(currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. START and SET_ITEM do nothing beyond starting
        // the service. For SAVE_CACHE and LOAD_CACHE, an empty FILENAME falls back to currentFile.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay, intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    // ---------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    // ---------------------------------------------------------------
    @Override
    public void onLowMemory() { super.onLowMemory(); }

    // ---------------------------------------------------------------
    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

}
