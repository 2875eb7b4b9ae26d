/*
 * Runs playlist jobs (load from file, expand with tracks from string-array resources, save to
 * file) on the IntentService worker thread, one queued intent at a time. Each job records its
 * progress in a PlaylistStatus that setStatus keeps in the volatile field and persists to
 * SharedPreferences, so the static isLoadingOrExpanding-style helpers can read it from any
 * context. Results leave as local broadcasts whose actions start with prefix, and the loaded or
 * expanded playlist is kept in the static currentPlaylist that later expand and save requests
 * read. Cancellation arrives through onStartCommand on the main thread and flags the running
 * loader or expander.
 */
package com.selvario.kou.samo_zaein;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists and reports the results as local broadcasts.
 */
public class Audio566900_PlaylistManager extends IntentService {

    /**
     * Besides naming the actions, prefix is the base of every broadcast action and, minus its
     * trailing dot, the SharedPreferences file name, so changing it moves both.
     */
    private static String prefix = "com.example.musicapp.Audio566900.PlaylistManager.";
    private static final String ACTION_LOAD = prefix+"action.LOAD";
    private static final String ACTION_SAVE = prefix+"action.SAVE";
    private static final String ACTION_EXPAND = prefix+"action.EXPAND";
    private static final String ACTION_CANCEL = prefix+"action.CANCEL";

    /**
     * Extras use a namespace different from prefix; senders and receivers must use these constants
     * rather than rebuilding the strings.
     */
    static final String EXTRA_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance: load and expand set it just before
     * broadcasting, while expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; nothing shown resets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The same field holds the loader used for loading and the one savePlaylist creates for
     * saving, so onDestroy and cancel act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getPrefix() {
        return prefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio566900_PlaylistManager() {
        super("Audio566900_PlaylistManager");
    }

    /**
     * Creates an intent with a Action set to Load
     * @param c The context for the intent
     * @param filename The filename of the playlist to be loaded
     * @return The intent to start this service with action == Load
     */
    static Intent createLoadIntent(Context c, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check only
        // runs when maxAgeMillis is greater than zero.
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio566900_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader was cancelled,
     * leaving the reason in status; only a fresh load builds a playlist and reports it to
     * AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);   //throws FileNotFoundException if filename not found
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000, stored timestamp 4,000, maxAgeMillis 5,000 gives an age
                    // of 6,000, which exceeds 5,000, so status becomes STALE and null is returned.
                    long loadedPlaylistAge = now - loader.timestamp;
                    //a negative age means the stored timestamp lies in the future
                    if (maxAgeMillis > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status after reading it from SharedPreferences
     * @param c Context wrapper or main activity
     * @return  The stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Opens the file that setStatus writes, named by prefix without its final dot, so writer
        // and readers agree on the same store.
        SharedPreferences prefs = c.getSharedPreferences(prefix.substring(0, prefix.length()-1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * get an answer even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes with commit, which finishes before returning, so a status read right after a
     * broadcast already shows the value that broadcast carries.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = this.getSharedPreferences(prefix.substring(0, prefix.length()-1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs; onCreate precedes onHandleIntent, so every broadcast
        // has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //cancel the loader unless a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Starting the service with an intent will trigger this method.
     * @param intent    The intent that triggered the service start, the action can be Load, Save or Expand
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread and delivers intents one after another, so
        // jobs never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 3600000*24 is 86,400,000 ms, one day, used only when the extra is absent;
                // createLoadIntent always supplies 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600000*24);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist object came back.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename,null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistReady(playlistFilename, playlist);
                    } else {
                        //Playlist could not be loaded
                        Intent loadListErrorMessage = new Intent();
                        loadListErrorMessage.setAction(prefix+"broadcast.PLAYLIST_NOT_LOADED");
                        loadListErrorMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        loadListErrorMessage.putExtra(EXTRA_STATUS, status.name());
                        loadListErrorMessage.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(loadListErrorMessage);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once so the rest of the job works on one playlist even if
                // another path replaces currentPlaylist meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each ID defaults to 0; getStringArray needs a real string-array resource, so
                // callers must supply all four IDs.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The empty-string test passes a null filename; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null){
                    final Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(
                                    filenames, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel that arrived during addTracks takes priority over a built result, so an
                // expansion that finished late is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandListSuccess = new Intent();
                    expandListSuccess.setAction(prefix+"broadcast.PLAYLIST_EXPANDED");
                    expandListSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers calling getCurrentPlaylist see
                    // the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    expandListSuccess.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandListSuccess);
                    // Saving follows the broadcast, so receivers see EXPANDED first, then status
                    // moves to SAVING and on to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand stored; with no current playlist or no
                // filename, savePlaylist broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand()

            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits for
     * the current job; that is why cancel is acted on here and can interrupt a running loader or
     * expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Either ends in SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or in
     * ERROR_SAVING with an error broadcast; both outcomes set the status first so the broadcast
     * extra matches it.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so a later cancel or onDestroy sees this saving loader
            // instead of any earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistFileChangedBroadcastMessage = new Intent();
                playlistFileChangedBroadcastMessage.setAction(prefix+"broadcast.PLAYLIST_SAVED");
                playlistFileChangedBroadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                playlistFileChangedBroadcastMessage.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(playlistFileChangedBroadcastMessage);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is missing or empty, or when the write threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist get the
     * playlist named by EXTRA_PLAYLIST_ID; playlist must be non-null because its id is read.
     */
    private void broadcastPlaylistReady(String playlistFilename, Playlist playlist) {
        Intent loadListSuccess = new Intent();
        loadListSuccess.setAction(prefix+"broadcast.PLAYLIST_LOADED");
        loadListSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        if (playlistFilename != null) {
            loadListSuccess.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        loadListSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadListSuccess);
    }

    /**
     * EXTRA_STATUS comes from the status field at send time, so every caller sets the failure
     * status before calling; filename and ID extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorMessage = new Intent();
        errorMessage.setAction(prefix+"broadcast.ERROR");
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            errorMessage.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorMessage);
    }
}
