/*
 * Generic AsyncTask base for the track-info lookups. It declares the two result callbacks and the
 * static helpers that subclasses call from doInBackground: readTags fills a four-slot array from a
 * retriever whose source is already set, and release frees that retriever. No progress is ever
 * published, as the Void progress type shows.
 */
package com.selvario.kou.samo_zaein;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track-info dialog: MetadataTask asks a live stream's
 * server, AssetMetadataTask and StreamMetadataTask read a file's tags. Results reach the listener
 * on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives what a live stream's server reports, or TrackInfo2.empty() when it could not be read.
     */
    public interface Listener {
        void onTrackInfo(TrackInfo2 info);
    }

    /**
     * Receives a file's tags. A tag the file lacks is null, and so is every tag of a file that
     * cannot be read.
     */
    public interface TagsListener {
        void onTagsRead(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the source set on retriever.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Slots are title, artist, album and year in that order, and
        // StreamMetadataTask.onPostExecute reads them by position; extractMetadata gives null for
        // a key the source lacks.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException here, so the exception is caught and
            // dropped, which keeps callers' finally blocks from throwing during cleanup.
            retriever.release();
        } catch (IOException e) {
            // the retriever is gone either way
        }
    }
}
