/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each stage is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static helpers can report progress to other components. Results go out
 * as local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader, EXPAND rebuilds the static currentPlaylist with tracks from string-array
 * resources and may then save it, and SAVE writes currentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread; it sets flags on the loader and expander that the worker
 * checks once its current step returns.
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

public class Audio566896_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it
     * to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on the worker thread for every load or save, and cancelled from the main thread in
     * onStartCommand or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander from the latest EXPAND in this instance; it stays set after that job ends
     * and is still checked by later LOAD jobs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the loaded or expanded playlist is kept across service instances and read by
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * MAX_AGE_MILLISECS of 0 means loadPlaylist accepts a file of any age; if the extra were
     * absent, onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action equals getActionPrefix() plus "action.LOAD", which onHandleIntent matches.
        // The extra keys use a prefix without "Audio566896", so getActionPrefix cannot build them.
        Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566896.PlaylistManager.action.LOAD", null, context, Audio566896_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is fresh enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING
     * set. A plain cancel leaves LOADING, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load runs, so a slow load does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge, giving STALE. A timestamp in the future gives a negative age, which
                    // is rejected whenever maxAge is above zero.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * valueOf maps the stored text back to a constant; setStatus stores status.name(), which
     * round-trips. An absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.selvario.kou.samo_zaein.Audio566896.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix for both incoming actions and outgoing broadcast actions.
     */
    public static String getActionPrefix() {
        return "com.selvario.kou.samo_zaein.Audio566896.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not flagged as cancelled on shutdown.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before the preference write, so broadcastError, which reads the field,
     * reports this new status. commit writes synchronously, so getStatus callers see it as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.selvario.kou.samo_zaein.Audio566896.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which stage failed. FILENAME and PLAYLIST_ID are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted preference, not the field, so they work from any
     * ContextWrapper without a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public Audio566896_PlaylistManager() {
        super("Audio566896_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set here before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by writing its state directly, since the class calls no cancel
        // method on it. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {


                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel checks come before the null check on playlist, so a cancel
                    // reports CANCELLED_LOADING even after a successful read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                String origPlaylistId = null;
                // Expansion always starts from the static current playlist; with none loaded it
                // ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    origPlaylistId = origPlaylist.id;
                    int filesId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    // A CANCEL seen before building returns at once, skipping the expander and the
                    // final status checks.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        playlist = null;
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist is built from the original's id and name plus its
                            // author, artwork, description and category, with tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                expander.author = origPlaylist.author;
                                expander.artwork = origPlaylist.artwork;
                                expander.description = origPlaylist.description;
                                expander.category = origPlaylist.category;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();


                            }
                        }
                    }
                    // A CANCEL that arrives during addTracks or build shows up here through
                    // expander.isCancelled and wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the original playlist, called before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final stored status.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the expander built null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds now, which may come from an earlier LOAD or
                // EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running job. stopSelf then ends the
        // service, which calls onDestroy.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
