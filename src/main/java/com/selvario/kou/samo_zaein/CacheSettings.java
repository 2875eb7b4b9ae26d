/*
 * Answers three yes/no questions about the cache by checking the file system at each call, with no
 * stored state. storage walks up from the cache directory to the first path that exists. This lets
 * write permission and free space be judged even before the cache directory is created.
 */
package com.selvario.kou.samo_zaein;

import java.io.File;

/**
 * Static tests of what the audio cache may do, read from the storage that holds its copies
 * (AudioCacheMap's cache directory).
 */
public final class CacheSettings {

    /**
     * Downloads that nobody asked for just now must leave this much space free.
     */
    private static final long AUTO_DOWNLOAD_MIN_FREE_BYTES = 50L * 1024 * 1024;

    private CacheSettings() {
    }

    /**
     * The nearest directory that exists on the way to the cache directory, or null.
     */
    private static File storage() {
        File dir = AudioCacheMap.cacheDirectory();
        // For example, if the cache directory is missing but its parent exists, the loop stops at
        // the parent, and the parent's permissions decide the answer.
        while(dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /**
     * Downloading into the cache and deleting from it: the cache directory is there or can be
     * made, and can be written.
     */
    public static boolean isEnabled() {
        final File dir = storage();
        return dir != null && dir.canWrite();
    }

    /**
     * Keeping downloaded copies: the cache directory that holds them is there.
     */
    public static boolean isCacheEnabled() {
        // Unlike the other two checks, this one needs the cache directory itself, not an ancestor.
        return AudioCacheMap.cacheDirectory().isDirectory();
    }

    /**
     * Downloading queued files again on their own: the cache can be written and has room to
     * spare.
     */
    public static boolean isAutoDownloadEnabled() {
        final File dir = storage();
        // Free space is measured on the ancestor found, and must be at least 50 MiB here.
        return dir != null && dir.canWrite() && dir.getUsableSpace() >= AUTO_DOWNLOAD_MIN_FREE_BYTES;
    }
}
