/*
 * Immutable value of one status reading, built only inside this package, with a single shared
 * all-zero instance that marks a reading that failed or was never made.
 */
package com.selvario.kou.samo_zaein;

/**
 * What a Shoutcast server tells of a live stream on its status page: the listener counts, whether
 * a source is on the air, the bitrate and the song now playing.
 */
public class TrackInfo2 {

    /**
     * Created once so that empty() always returns the same object, which identity checks against
     * it rely on; its title is non-null to keep getSongTitle's rule.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;

    /**
     * 1 while the stream is on the air, 0 when the server has no source.
     */
    public final int status;

    public final int peakListeners;

    public final int maxListeners;

    public final int uniqueListeners;

    /**
     * In kbit/s.
     */
    public final int bitrate;

    private final String songTitle;

    /**
     * songTitle is stored as given, so a caller must pass a non-null title for getSongTitle's
     * never-null rule to hold.
     */
    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "nothing known"; callers test for it by identity.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
