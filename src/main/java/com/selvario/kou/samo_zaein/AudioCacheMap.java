/*
 * Keeps the cache entries of one cache file in a HashMap keyed by remote uri, guarded by the map's
 * own lock. Setters create entries on demand through obtain, while readers return
 * CacheItem.empty() for unknown keys, and listeners are called outside the lock. readFile and
 * writeFile turn a map into a versioned binary file in the app's files, under a class-wide lock so
 * that reads and writes of cache files never overlap. AtomicFile keeps an interrupted write from
 * leaving a half-written file.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: a CacheItem for each remote file, by its uri.
 * AudioCacheService works on the current map; AudioCacheSaver and AudioCacheLoader write maps to
 * and read them from the app's files. Every state change goes to statusListener. When a uri is
 * given a new path, its copy at the old path is deleted in the background and the result goes to
 * listener.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    // ---------------------------------------------------------------
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Subfolder of the cache directory that holds the downloaded copies.
     */
    private static final String CACHE_DIR = "audio_cache";
    /**
     * The first int of every cache file; readFile rejects any other value.
     */
    private static final int FILE_VERSION = 1;
    /**
     * Held while a cache file is read or written, so that a save and an update of the same file
     * never overlap.
     */
    private static final Object FILE_LOCK = new Object();

    // ---------------------------------------------------------------
    Listener listener;
    /**
     * Told of each setState. A map made by readFile starts with both listeners null.
     */
    CacheRefresher.Listener statusListener;

    /**
     * Guarded by this map's lock; obtain must be called with that lock held.
     */
    private final Map<String,CacheItem> items = new HashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------
    /**
     * The downloaded copies live in the app's cache directory, which Android hands the process as
     * java.io.tmpdir. The system may clear it, so a copy can vanish while its entry stays; callers
     * check that the file exists.
     */
    static File cacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), CACHE_DIR);
    }

    public String getCacheDir() {
        return cacheDirectory().getAbsolutePath();
    }

    /**
     * A new path in the cache directory on every call. The extension of the remote file is kept,
     * so that players can tell the format.
     */
    public String generatePath(String uri) {
        String extension = "";
        final String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if(name != null && name.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            extension = name.substring(name.lastIndexOf('.'));
        }
        // A random UUID name keeps two downloads of the same uri from sharing a file.
        return new File(getCacheDir(), UUID.randomUUID().toString() + extension).getAbsolutePath();
    }

    // ---------------------------------------------------------------
    private CacheItem obtain(String key) {
        // Creates and stores an empty entry for an unknown key; callers hold the map's lock.
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The entry itself, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The listener is read under the lock but called after the lock is released, so a listener
        // that calls back into this or another map does not run while holding this lock.
        final CacheRefresher.Listener stateListener;
        synchronized(this) {
            obtain(key).state = state;
            stateListener = statusListener;
        }
        if(stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    /**
     * Only an entry the map already holds keeps a progress.
     */
    public synchronized void setProgress(String key, int progress) {
        final CacheItem item = items.get(key);
        if(item != null) {
            item.progress = progress;
        }
    }

    /**
     * True when the entry's copy has been downloaded; the file itself may since have gone.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    /**
     * True when the map holds an entry for the key, whatever its state.
     */
    public synchronized boolean hasEntry(String key) {
        // A null key always gives false.
        return key != null && items.containsKey(key);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized(this) {
            final CacheItem item = obtain(key);
            oldPath = item.path;
            // A null path is stored as "", the value that isCached and setPath treat as no path.
            item.path = path != null ? path : "";
        }
        // the copy at the old path is no longer the entry's
        if(oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // For example, moving an entry from "/c/a.mp3" to "/c/b.mp3" while a.mp3 exists
            // deletes a.mp3 in the background; clearing the path, or setting the same one, deletes
            // nothing. listener is read when the delete finishes, not now.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    if(listener != null) {
                        listener.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    public synchronized void setDownloadedFlag(String key, boolean flag) {
        obtain(key).downloaded = flag;
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, other's entry wins: the
     * callers merge in the map whose changes are the newer.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one, never holding both, so
        // two maps merging into each other cannot deadlock.
        final List<CacheItem> copies = new ArrayList<>();
        synchronized(other) {
            for(CacheItem item : other.items.values()) {
                // Each entry goes in as a new CacheItem built from other's, not as the same
                // object.
                copies.add(new CacheItem(item));
            }
        }
        synchronized(this) {
            for(CacheItem item : copies) {
                items.put(item.uri, item);
            }
        }
    }

    // ---------------------------------------------------------------
    // cache files, kept in the app's files under their filename
    // ---------------------------------------------------------------
    /**
     * Throws FileNotFoundException when there is no such cache file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        synchronized(FILE_LOCK) {
            // AtomicFile.openRead also rolls back to the backup that an unfinished write left
            // behind, and throws FileNotFoundException when the file is absent.
            final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            final DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
            try {
                if(in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown version of cache file " + filename);
                }
                final AudioCacheMap map = new AudioCacheMap(null);
                // The entry layout must match writeFile field by field: uri, path, downloaded,
                // state name, progress. A count of 0 or less gives an empty map, and a file cut
                // short ends in EOFException, which is an IOException.
                for(int count = in.readInt(); count > 0; count--) {
                    final CacheItem item = new CacheItem(in.readUTF());
                    item.path = in.readUTF();
                    item.downloaded = in.readBoolean();
                    try {
                        // An unknown state name becomes an IOException, so callers treat it as a
                        // damaged file.
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    }
                    catch(IllegalArgumentException e) {
                        throw new IOException("Unknown state in cache file " + filename);
                    }
                    item.progress = in.readInt();
                    map.items.put(item.uri, item);
                }
                return map;
            }
            finally {
                in.close();
            }
        }
    }

    void writeFile(Context context, String filename) throws IOException {
        // FILE_LOCK comes first, then the map's own lock; no method here takes them in the other
        // order.
        synchronized(FILE_LOCK) {
            final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            final FileOutputStream stream = file.startWrite();
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                // The map's lock is held while entries are written, so the count matches the
                // entries that follow it.
                synchronized(this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for(CacheItem item : items.values()) {
                        out.writeUTF(item.uri);
                        out.writeUTF(item.path);
                        out.writeBoolean(item.downloaded);
                        out.writeUTF(item.state.name());
                        out.writeInt(item.progress);
                    }
                }
                out.flush();
                // finishWrite commits the new file; failWrite, on an IOException, leaves the
                // previous contents in place.
                file.finishWrite(stream);
            }
            catch(IOException e) {
                file.failWrite(stream);
                throw e;
            }
        }
    }
}
