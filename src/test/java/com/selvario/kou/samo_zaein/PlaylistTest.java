/*
 * Tests the Playlist and AudioItem rules under Robolectric: moving past either end under each
 * repeat mode, shuffling, saving to and loading from the app's files directory through
 * PlaylistLoader, and passing an AudioItem through a Parcel. Playlists come from two sources. One
 * is a row of in-memory asset tracks whose order is fixed by their size. The other is the
 * Audio566873 track arrays of the app's resources, whose third track is a live stream.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The rules of Playlist and AudioItem that the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application context; the save and load test writes its JSON file into this
     * context's files directory and reads it back from there.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks named track0.wav, track1.wav and so on, each name also serving as
     * its title, with no descriptions; two calls with the same size give the same order, which the
     * shuffle test compares against.
     */
    private static Playlist assetPlaylist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio566873/test", "Test").addTracks(files, files, null, types).build();
    }

    /**
     * Fills the given expander from the four Audio566873 arrays (files, titles, descriptions,
     * types) and builds it, so any author or modes set on the expander beforehand carry into the
     * playlist.
     */
    private Playlist resourcePlaylist(Playlist.PlaylistExpander expander) {
        return expander.fromResources(context, R.array.Audio566873_track_files, R.array.Audio566873_track_titles,
                R.array.Audio566873_track_descriptions, R.array.Audio566873_track_types).build();
    }

    @Test
    public void advanceAndPreviousHonourTheRepeatModeAtTheEnds() {
        // Under the playlist's initial repeat mode, neither a completed track nor a manual skip
        // moves past the last of three tracks, and previous stays at index 0.
        Playlist playlist = assetPlaylist(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays on completion (0 stays 0), but a manual skip still moves on (0 becomes
        // 1).
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, then previous from 0 gives 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = assetPlaylist(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        // The shuffle must keep index 4 current while reordering the others, so the order differs
        // from a fresh unshuffled playlist of ten.
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        assertFalse(playlist.hasSameOrder(assetPlaylist(10)));

        // Walks manual skips until advance refuses at the end of the shuffled order; ten distinct
        // indexes, starting from 4, mean every track came up exactly once.
        Set<Integer> played = new HashSet<>();
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(10, played.size());
    }

    @Test
    public void saveAndLoadKeepTracksModesAndTimestamp() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio566873/test", "Test");
        expander.author = "Author";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist saved = resourcePlaylist(expander);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        // Taken before save, so the timestamp the loader reads back must be no earlier than the
        // moment saving began.
        long before = System.currentTimeMillis();
        saver.save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.getItem(2).type.isLiveStream());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Author", loaded.author);
        // The folder is the part of the expander path "Audio566873/test" before the slash.
        assertEquals("Audio566873", loaded.folder);
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loader.timestamp >= before);

        // A file that holds no playlist fails the loader rather than throwing.
        Files.write(new File(context.getFilesDir(), "test.json").toPath(), "[]".getBytes());
        // A fresh loader, so nothing is kept from the good load above; "[]" is valid JSON but an
        // array rather than a playlist.
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // The context constructor of the expander; item 1 is the second resource track, and its
        // artist is set after building so that a field outside the resource arrays is also
        // checked.
        AudioItem item = resourcePlaylist(new Playlist.PlaylistExpander(context)).getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel, since createFromParcel reads from the current position and writing
        // has left that position at the end.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertTrue(copy.isCacheable());
        assertEquals(item.description, copy.description);
        assertEquals("Artist", copy.artist);
    }
}
