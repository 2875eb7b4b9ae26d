/*
 * Checks that StreamMetadataTask reads a track's tags through MediaMetadataRetriever and hands
 * them to a TagsListener. The shadow retriever is given metadata or an exception per URI, the
 * task's background step runs inline, and the main looper is idled so the result reaches the
 * listener.
 */
package com.selvario.kou.samo_zaein;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTaskTest {

    /**
     * Holds the last tags the listener received; it stays null if the listener is never called.
     */
    private final AtomicReference<String[]> tags = new AtomicReference<>();

    private final TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener() {
        @Override
        public void onTagsRead(String title, String artist, String album, String year) {
            tags.set(new String[] { title, artist, album, year });
        }
    };

    @Before
    public void runTasksInline() {
        // Runs the background step inside execute; the result callback is still posted to the main
        // looper, hence the idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aFilesTagsReachTheListenerInOrder() {
        String uri = "https://media.example/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "1999");

        new StreamMetadataTask(listener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();

        // No album was registered, so its slot is null, while the slots keep the order title,
        // artist, album, year.
        assertArrayEquals(new String[] { "Song", "Artist", null, "1999" }, tags.get());
    }

    @Test
    public void anUnreadableFileGivesNoTags() {
        String uri = "https://media.example/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Album");
        // With the source throwing, no tags arrive, not even the registered album, but the
        // listener must still be called, since a null array would fail the check.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());

        new StreamMetadataTask(listener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[4], tags.get());
    }
}
