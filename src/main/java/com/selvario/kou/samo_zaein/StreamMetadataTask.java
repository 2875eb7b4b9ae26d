/*
 * Reads title, artist, album and year from the first URI passed to execute on a worker thread,
 * then hands them to the listener on the main thread. A source that cannot be opened or read
 * yields four nulls, and the retriever is released on every path.
 */
package com.selvario.kou.samo_zaein;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URI (such as an http(s) URL) and hands them to a
 * TagsListener.
 */
public class StreamMetadataTask extends TrackInfoTask<String, String[]> {

    private final TagsListener listener;

    public StreamMetadataTask(TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that reads from the network.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a media file the retriever can read
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Indexing 0 to 3 without a check holds on both paths, since readTags and the failure
        // branch each return four slots.
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
