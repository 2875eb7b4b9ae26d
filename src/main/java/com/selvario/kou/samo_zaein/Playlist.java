/*
 * Holds an ordered list of audio tracks with a cursor and navigation rules, and moves it to and
 * from storage. The list order never changes after construction. Shuffle mode only adds a
 * permutation, order, which advance and previous walk through via trackAt and positionOf, while
 * currentIndex always names a list index. PlaylistExpander gathers tracks and settings, and
 * build() hands them to the private constructor. PlaylistLoader reads JSON back into an expander,
 * or writes a playlist's fields out. Both share Task's volatile state: a worker thread moves it
 * forward with moveTo, and another thread may set it to CANCELLED at any time.
 */
package com.selvario.kou.samo_zaein;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.selvario.kou.samo_zaein.Playlist.PlaylistLoader.LoaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A playlist that a screen shows and AudioService plays: its tracks in list order, the current
 * track, the play order of shuffle mode, the repeat mode and the playlist's metadata.
 * PlaylistExpander builds one from a screen's string arrays; PlaylistLoader saves one as JSON in
 * the app's files and loads it back.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** ONE_TRACK replays a track that ends by itself; ALL_TRACKS wraps round at either end. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist comes to be loaded: AUTOMATIC when its screen loads it as it starts. */
    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The random source of shuffle(), shared by all playlists. */
    private static Random random;

    /** The path the playlist was built from, e.g. "Audio566873/playlist_1". */
    public final String id;
    public final String name;
    /** The asset folder of the tracks: the part of the id before its last '/', or "". */
    public final String folder;
    public final String author;
    public final String artwork;
    public final String description;
    public final String category;
    /** The class name of the screen that owns the playlist. */
    public final String ownerClassName;
    public final LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped for every new playlist; nothing in this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the expander's list, so tracks the expander adds later never reach this playlist;
     * no method here adds or removes items.
     */
    private final List<AudioItem> items;
    /** The play order in shuffle mode: indexes of items, the track current at shuffle() first. */
    private int[] order;
    /**
     * Always -1 or a valid list index: setCurrentIndex maps invalid values to -1, and advance and
     * previous only store results of trackAt.
     */
    private int currentIndex = -1;

    /**
     * Takes every setting from the expander and starts with the identity order, so order always
     * has exactly one entry per item. In SHUFFLE mode it is then shuffled, and because no track is
     * current yet, any track may come first.
     */
    private Playlist(PlaylistExpander expander) {
        id = expander.path;
        name = expander.name;
        // A null id is allowed and gives an empty folder, the same as an id without any '/'.
        int slash = (id == null) ? -1 : id.lastIndexOf('/');
        folder = (slash < 0) ? "" : id.substring(0, slash);
        author = expander.author;
        artwork = expander.artwork;
        description = expander.description;
        category = expander.category;
        ownerClassName = expander.ownerClassName;
        loadMode = expander.loadMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        items = new ArrayList<>(expander.items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Readies the static state that playlists share, the random source of shuffle(). The screens
     * call it before they compare playlists and reshuffle one.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when both arrays exist and hold at least one track that is not an asset: a playlist
     * with tracks outside the app is worth expanding and saving with an age.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = stringArray(context, typesResId);
        String[] files = stringArray(context, filesResId);
        for (int i = 0; (types != null) && (files != null) && (i < files.length) && (i < types.length); i++) {
            if (AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns an unknown resource id into null instead of an exception; callers treat null as an
     * empty array.
     */
    private static String[] stringArray(Context context, int id) {
        try {
            return context.getResources().getStringArray(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at a list index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null both for an invalid index and for an item whose uri is null.
     */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The list index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves the playlist without a current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Always false while there is no current track, since -1 is never a valid index.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that matches the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with the given uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always gives -1 even if some item has a null uri.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, not even a playlist compared with
        // itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Object other) {
        // Anything that is not a Playlist, null included, becomes null here, and isSamePlaylist
        // then rejects it.
        Playlist playlist = (other instanceof Playlist) ? (Playlist)other : null;
        if (!isSamePlaylist(playlist) || (playlist.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order, so shuffling one need not shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.order.length != order.length)) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).matches(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track, so that track stays
     * current and every other one follows it once.
     */
    public void shuffle() {
        ensureInitialized();
        int[] shuffled = order.clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Skipped entirely when there is no current track, so the random order stands as it is.
        for (int i = 0; isValidIndex(currentIndex) && (i < shuffled.length); i++) {
            if (shuffled[i] == currentIndex) {
                shuffled[i] = shuffled[0];
                shuffled[0] = currentIndex;
            }
        }
        order = shuffled;
    }

    /**
     * Moves to the next track of the play order. Without a current track that is the first one.
     * A track that ends by itself is replayed in ONE_TRACK mode. Past the last track the playlist
     * wraps round in ALL_TRACKS mode; otherwise it stays where it is.
     *
     * @return false when there is no track to move to (the end, or an empty playlist)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // trackAt(0) is list index 0 in SEQUENTIAL mode and order[0] in SHUFFLE mode, so the
            // first track follows the mode.
            currentIndex = trackAt(0);
            return true;
        }
        // Returns true without moving, so the caller plays the same track again. A MANUAL advance
        // skips this check and moves on even in ONE_TRACK mode.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, or to the first one without a current track.
     * Before the first track it wraps round to the last in ALL_TRACKS mode; otherwise it stays.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Without a current track this picks position 0, the first track of the play order, and
        // never wraps to the last.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position of the play order, which in SHUFFLE mode need not be the
            // last list item.
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Maps a position in play order to a list index; position must lie in 0..size-1, as order is
     * indexed unchecked.
     */
    private int trackAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * The inverse of trackAt: a linear search of order in SHUFFLE mode, and the index itself in
     * SEQUENTIAL mode. An index absent from order comes back unchanged.
     */
    private int positionOf(int index) {
        for (int i = 0; (shuffleMode == ShuffleMode.SHUFFLE) && (i < order.length); i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return index;
    }

    /**
     * Builds a playlist: a screen sets the path, modes and owner and may add its tracks from its
     * resources; a playlist manager makes one with the id and name of the playlist to expand and
     * adds the tracks of the arrays it is given. The manager's thread runs addTracks while the main
     * thread may cancel.
     */
    public static class PlaylistExpander extends Task {

        /**
         * Becomes the playlist's id and folder. The Context constructor leaves it null, so it must
         * be set before build() for the playlist to be comparable.
         */
        public String path;
        public String ownerClassName;
        /**
         * These defaults hold for a new expander; PlaylistLoader.read overwrites all three from
         * the file.
         */
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String artwork;
        public String description;
        public String category;

        private final String name;
        /**
         * Filled by addTracks, or directly by PlaylistLoader.read, and copied by the Playlist
         * constructor.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist takes its name from the title of the activity given. */
        public PlaylistExpander(Context context) {
            // A Context that is not an Activity, or an Activity without a title, gives a null
            // name.
            this(null, (context instanceof Activity) && (((Activity)context).getTitle() != null)
                    ? ((Activity)context).getTitle().toString() : null);
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks of four string arrays; a missing array counts as empty. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                int typesId) {
            return addTracks(stringArray(context, filesId), stringArray(context, titlesId),
                    stringArray(context, descriptionsId), stringArray(context, typesId));
        }

        /**
         * Adds one track per file, with the title, description and type at the same index (a
         * missing title or description is left null). A type other than asset, remote or live
         * fails the expansion, and build() then returns null. A cancel stops it between tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // moveTo fails only once cancelled, so a cancelled expander adds nothing. A later call
            // moves back to RUNNING, even after FAILED, and appends its tracks to those already
            // added.
            if (!moveTo(LoaderState.RUNNING)) {
                return this;
            }
            // A null files array adds nothing and still ends in DONE. A cancel between tracks
            // leaves the loop, and moveTo(DONE) below then keeps the state CANCELLED.
            for (int i = 0; (files != null) && (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                // A type that parse does not know stops the loop with the earlier tracks kept, but
                // build() returns null for a FAILED expander, so they are never used.
                if (type == null) {
                    moveTo(LoaderState.FAILED);
                    return this;
                }
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
            }
            moveTo(LoaderState.DONE);
            return this;
        }

        /**
         * Lets the title, description and type arrays be shorter than files, or absent.
         */
        private static String at(String[] array, int index) {
            return ((array != null) && (index < array.length)) ? array[index] : null;
        }

        /** The playlist, shuffled in SHUFFLE mode; null when adding tracks failed. */
        public Playlist build() {
            // A cancelled expander still builds a playlist from whatever tracks it had added
            // before the cancel.
            return (state == LoaderState.FAILED) ? null : new Playlist(this);
        }

        /**
         * A plain write to the volatile state; the worker notices it at its next isCancelled or
         * moveTo check.
         */
        public void cancel() {
            state = LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, with the save time, and loads one back.
     * The manager's thread loads or saves while the main thread may set the state to CANCELLED.
     */
    public static class PlaylistLoader extends Task {

        /**
         * Shared by both tasks: PENDING until started, RUNNING while working, then DONE, FAILED or
         * CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the playlist was saved (System.currentTimeMillis()), set by save and load. */
        public long timestamp;

        /**
         * The playlist that save writes; it is null for a loader made only to load, and such a
         * loader cannot save.
         */
        private final Playlist playlist;
        /**
         * Set only once the whole JSON object has been read, so it stays null after any failed or
         * cancelled load.
         */
        private PlaylistExpander loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a saved playlist fails the loader (hasFailed()) rather
         * than throwing.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns quietly, with the state left CANCELLED.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each read, so a large file can be abandoned
                    // partway; the partial text is then discarded.
                    while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // After a cancel there is no parse and no state change, so createPlaylist returns
                // null.
                if (!isCancelled()) {
                    read(new JSONObject(text.toString("UTF-8")));
                    moveTo(LoaderState.DONE);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing required field fails the loader without throwing.
                // That lets the caller tell a bad file (hasFailed) from a missing one
                // (FileNotFoundException).
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                // Read errors, FileNotFoundException included, are both recorded as FAILED and
                // rethrown.
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        private void read(JSONObject json) throws JSONException {
            // optString with a null fallback leaves absent text fields null. The modes, items,
            // uri, type and timestamp are required, and a missing one throws JSONException. A mode
            // name that valueOf does not know throws IllegalArgumentException instead.
            PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
            expander.author = json.optString("author", null);
            expander.artwork = json.optString("artwork", null);
            expander.description = json.optString("description", null);
            expander.category = json.optString("category", null);
            expander.ownerClassName = json.optString("ownerClassName", null);
            expander.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("items");
            // Tracks keep their file order. Artist, album and year are not constructor arguments,
            // so they are set on the item afterwards.
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem.Type type = AudioItem.Type.parse(track.getString("type"));
                if (type == null) {
                    throw new JSONException("Unknown track type: " + track.getString("type"));
                }
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), type);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                expander.items.add(item);
            }
            // Read last, so a file without a timestamp fails before loaded is set.
            timestamp = json.getLong("timestamp");
            loaded = expander;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         *
         * @throws InterruptedIOException when cancelled before it began
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, a cancelled save throws, so its caller cannot mistake it for a saved
            // file.
            if (!moveTo(LoaderState.RUNNING)) {
                throw new InterruptedIOException("Cancelled");
            }
            try {
                // Taken once, so the file and the timestamp field hold the same value.
                long now = System.currentTimeMillis();
                // MODE_PRIVATE replaces any earlier file of that name with this one.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(write(now).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the write and close succeeded, so a failed save keeps the old
                // timestamp.
                timestamp = now;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // Wrapped so save reports every failure as an IOException.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes tracks in list order only; neither the shuffle order nor the current track is
         * stored, so a SHUFFLE playlist gets a new order when built again. Android's
         * JSONObject.put with a null value removes the key, so null fields come back as null
         * through optString.
         */
        private JSONObject write(long now) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("author", playlist.author).put("artwork", playlist.artwork)
                    .put("description", playlist.description).put("category", playlist.category)
                    .put("ownerClassName", playlist.ownerClassName).put("loadMode", playlist.loadMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("items", tracks).put("timestamp", now);
        }

        /** The playlist loaded, or null when nothing loaded. */
        public Playlist createPlaylist(Context context) {
            // A cancelled, failed or unstarted load gives null. Each call builds a new Playlist,
            // reshuffled in SHUFFLE mode, and the context is not used.
            return ((loaded != null) && !isCancelled()) ? loaded.build() : null;
        }

        /** The file could not be read as a playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /** Work that a manager's thread does while the main thread may cancel it through its state. */
    abstract static class Task {

        /**
         * Volatile, so a cancel written on one thread is seen by the thread doing the work.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Made, and not yet started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Moves to the given state unless cancelled (by another thread); false when cancelled. */
        boolean moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
            return state != LoaderState.CANCELLED;
        }
    }
}
