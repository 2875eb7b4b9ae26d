/*
 * Declares the cache operations that screens call, each keyed by a remote uri, and a Listener that
 * implementations tell of state changes. The interface holds no state itself. Entries, downloads
 * and deletes all live in the implementation, and callers read them back through getItem, hasEntry
 * and getPath.
 */
package com.selvario.kou.samo_zaein;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache (AudioCacheService): the state, progress and download
 * flag of each remote file by its uri, downloads and their cancelling, deletes, and the path of
 * the cached copy.
 */
public interface CacheRefresher {

    /**
     * Told of every state change of an entry, by the entry's key.
     */
    interface Listener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    void setState(String key, CacheItem.CacheState state);

    void setProgress(String key, int progress);

    boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadFile(String url);

    boolean deleteCache(String uri);

    CacheItem getItem(String uri);

    void cancelDownload(String uri);

    /**
     * True when the cache has an entry for the uri, whatever its state.
     */
    boolean hasEntry(String uri);

    String getPath(String url);

    void setDownloadedFlag(String uri, boolean flag);
}
