/*
 * Holds the cache's record for one remote file: the uri key, the path of the local copy, a
 * completed flag, a CacheState and a progress value, all public and mutable. The copy constructor
 * copies every field, and each field is immutable or a primitive, so later changes to the original
 * never show in the copy.
 */
package com.selvario.kou.samo_zaein;

/**
 * One entry of an AudioCacheMap: what the audio cache knows of one remote file, kept under the
 * file's uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    // ---------------------------------------------------------------
    /**
     * The key of the entry, the uri of the remote file, so that getPath(uri) finds its copy.
     */
    public String uri;
    /**
     * Where the copy in the cache goes; "" until a download is queued.
     */
    public String path;
    /**
     * Set once the copy at path is complete.
     */
    public boolean downloaded;
    /**
     * Starts as NONE in both constructors, and the constants cover queueing, download, playback
     * and failure stages.
     */
    public CacheState state;
    /**
     * Stored progress of the file, which a screen resets to 0 when the track restarts.
     */
    public int progress;

    // ---------------------------------------------------------------
    public CacheItem(String uri) {
        this.uri = uri;
        this.path = "";
        this.state = CacheState.NONE;
    }

    /**
     * Package-private, so only code in this package makes such copies.
     */
    CacheItem(CacheItem other) {
        this.uri = other.uri;
        this.path = other.path;
        this.downloaded = other.downloaded;
        this.state = other.state;
        this.progress = other.progress;
    }

    // ---------------------------------------------------------------
    /**
     * An entry for no file: not downloaded, state NONE. Each call returns a new one.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
