/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to same-process receivers through local broadcasts.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a
 * larger playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist through savePlaylist. Every status change passes through setStatus, which also
 * persists it to SharedPreferences so other components can poll it with readStatus and the
 * is-helpers. The playlist that was loaded or expanded is held in a static field shared by the
 * whole process. CANCEL is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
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
 */
public class Audio566901_PlaylistManager extends IntentService {

    /**
     * BASE_NAME serves as the SharedPreferences file name for the stored status and as the root of every
     * action and broadcast name. Renaming it orphans any status already stored under the old name.
     */
    private static final String BASE_NAME = "com.selvario.kou.samo_zaein.Audio566901.PlaylistManager";
    private static final String ACTION_PREFIX = BASE_NAME + ".";
    /**
     * Broadcast names nest under ACTION_PREFIX, so a receiver can match every broadcast by its
     * leading BASE_NAME text.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process see them.
     */
    private static final String PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different root from BASE_NAME, so they do not start with ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the string arrays read by EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by LOAD and
     * EXPAND; volatile makes the write visible across threads.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read it
     * instead of the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that main-thread callbacks (onStartCommand, onDestroy) can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it outlives each service instance and is the hand-off point to other components
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio566901_PlaylistManager() {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio566901_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(Audio566901_PlaylistManager.BASE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion counts as busy for both the load and the save checks, since EXPAND can end in a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent for starting this service to load a playlist.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit intent: the LOAD action plus this class as the component, so only this service
        // receives it.
        Intent intent = new Intent(Audio566901_PlaylistManager.LOAD, null, ctx, Audio566901_PlaylistManager
                .class);
        intent.putExtra(Audio566901_PlaylistManager.EXTRA_FILENAME, filename);
        // An age of 0 switches off the age check in loadPlaylist (maxAgeMillis <= 0), unlike the
        // one-day default used when the extra is absent.
        intent.putExtra(Audio566901_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // if the loading is in progress, then forget it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The state is set directly; while SAVING, playlistLoader holds the saver made by
            // savePlaylist, which is left untouched here.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Any pending or running expansion is cancelled before the service goes away.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis;

                // if we get no age, then we'll set default to 1 day.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and ends in ERROR_LOADING plus an ERROR
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of three cancel signals discards the result, even a playlist that loaded in
                // full.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers can read it through getCurrentPlaylist at once.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(loaded);
                    }
                } else {
                    Intent loadError = new Intent();
                    loadError.setAction(PLAYLIST_NOT_LOADED);
                    loadError.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It is
                    // still LOADING if the loader was cancelled without throwing.
                    loadError.putExtra(EXTRA_STATUS, status.name());
                    loadError.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(loadError);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // since we're going to expand this
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String sourceID = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; if the save flag is set, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(expandedPlaylistFileName)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel that arrives early skips
                    // the whole build.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Load external resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source id and name, and the lines below
                            // copy the remaining metadata, so the new playlist keeps the old
                            // identity.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(typesResId);

                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                // addTracks returns the expander so that build can be chained;
                                // build yields the playlist that replaces the current one.
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build is caught here, and the
                    // built playlist is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceID);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the old playlist while currentPlaylist still
                        // points to it; the swap happens just below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcaster.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same thread right after, so the stored status
                            // moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, expandedPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // an unspecified filename is not valid
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running instead of waiting behind it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Set the variable to cancel
            cancelRequested = true;

            // In case the playlist loader is busy, set it to cancel as well
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The CANCEL intent is still passed to super and queued; onHandleIntent ignores it,
            // and onDestroy cancels again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist synchronously, i.e. in the current thread.
     *
     * @param filename playlist filename to load from
     * @param maxAgeMillis   maximum age in milliseconds allowed for the lifetime of the
     *                            playlist since its creation.
     * @return Playlist object or null if the loading failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts, so a CANCEL handled on the main thread can mark
        // this loader while it works.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        try {
            // Taken before the load, so the age is measured from the moment loading began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Cancelled loads return null and leave status unchanged here; failed ones set
            // ERROR_LOADING.
            boolean cancelledOrFailed = playlistLoader.isCancelled() || playlistLoader.hasFailed();
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!cancelledOrFailed) {
                // For example, timestamp 1,000 and now 5,000 give age 4,000, which is fresh under
                // the one-day limit of 86,400,000; a timestamp later than now gives a negative
                // age, which is stale whenever a positive limit is set.
                long age = (now - playlistLoader.timestamp);

                // if specified maxAgeMillis is positive, then we check the loaded playlist's age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is stored before AudioService is told, so a status check made during
                    // that callback already sees FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass; a missing file is reported as NOT_FOUND rather than as an error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean successful = false;
        // Both a playlist and a non-empty filename are required; otherwise the method goes
        // straight to the failure path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader doubles as the saver, which is why onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(savedIntent);

                    successful = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both bad input and an IOException end here, in ERROR_SAVING plus an ERROR broadcast.
        if (!successful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The memory field changes first; commit writes synchronously, so a readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers of the single ERROR action tell a cancel from a failure, and
        // which operation it hit.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(error);
    }
}
