/*
 * Reads the tags of an asset through a MediaMetadataRetriever in doInBackground, then passes four
 * tag values to the listener in onPostExecute.
 */
package com.selvario.kou.samo_zaein;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets and hands them to a TagsListener. The task
 * closes the descriptor it is given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TagsListener listener;

    public AssetMetadataTask(TagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A file the retriever rejects gives four nulls, so onPostExecute can still index tags 0
        // to 3.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return new String[4];
        } finally {
            // The finally block frees the retriever and closes the descriptor whether reading
            // succeeded or failed.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already unusable
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
