/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent's action. Each step records progress through setStatus, which
 * sets a volatile field for this instance and commits a shared-preferences entry that the static
 * readers query. It then reports the outcome through LocalBroadcastManager, using
 * BROADCAST_ERROR_ID for failures. The loaded or expanded playlist is kept in a static field, so
 * an expand or save request works on whatever was last stored there. Cancel intents are acted on
 * in onStartCommand on the main thread by flagging the loader or expander held in volatile fields.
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
 * Loads, expands and saves playlists on the service's worker thread and reports
 * the results through local broadcasts.
 * <p/>
 * The last status is stored in the shared preferences, so that other components
 * can read it while the service is not running.
 */
public class Audio566898_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built on this same prefix, and getActionPrefix hands it out so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.selvario.kou.samo_zaein.Audio566898" + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.selvario.kou.samo_zaein.PlaylistManager.";
    private static final String ACTION_LOAD_ID = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_ID = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_ID = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_ID = ACTION_PREFIX + "action.CANCEL";
    /**
     * LOAD_EXTRA_FILENAME_ID, SAVE_EXTRA_FILENAME_ID and RETURN_EXTRA_FILENAME all resolve to the
     * same key string, so one filename extra serves load, save-after-expand and the reply
     * broadcasts.
     */
    private static final String LOAD_EXTRA_FILENAME_ID = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Milliseconds; zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These hold resource ids of string arrays; a missing extra reads as 0.
     */
    private static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_EXTRA_FILENAME_ID = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXPAND_EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file; STATUS_DATA_STATUS_ID is the single key written to it
     * and holds a PlaylistStatus name.
     */
    private static final String STATUS_DATA_KEY = "com.selvario.kou.samo_zaein.Audio566898.PlaylistManager";
    private static final String STATUS_DATA_STATUS_ID = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";
    public static final String BROADCAST_PLAYLIST_LOADED_ID = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED_ID = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ID = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ID = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR_ID = BROADCAST_PREFIX + "ERROR";
    public static final String RETURN_EXTRA_STATUS_ID = EXTRA_PREFIX + "extra.STATUS";
    public static final String RETURN_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String RETURN_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Static, so it outlives this service instance and stays readable through getCurrentPlaylist
     * after the service stops; replaced on each successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these while
     * onHandleIntent uses them on the worker thread; savePlaylist reuses this field, so it may
     * hold a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared, so the cancel checks in onHandleIntent keep
     * firing for later requests handled by this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio566898_PlaylistManager(){
        super("Audio566898_PlaylistManager");
    }

    /**
     * Stores a max age of 0, so loads started through this intent accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD_ID, null, context, Audio566898_PlaylistManager.class);
        loadIntent.putExtra(LOAD_EXTRA_FILENAME_ID, filename);
        loadIntent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_ID.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME_ID);
                Playlist newPlaylist = null;
                String playlistFilename;
                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; an empty
                // string is still attached to the error broadcast, a null is not.
                if (filename != null && !"".equals(filename)) {
                    playlistFilename = filename;
                    newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                }else{
                    playlistFilename = filename;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrived mid-load overrides
                // whatever status it set, FRESH included, and the loaded playlist is never stored
                // in currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent loadSuccessNotificationIntent = new Intent();
                        loadSuccessNotificationIntent.setAction(BROADCAST_PLAYLIST_LOADED_ID);
                        loadSuccessNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //allow receivers to retrieve the playlist, if they want
                        currentPlaylist = newPlaylist;
                        loadSuccessNotificationIntent.putExtra(RETURN_EXTRA_FILENAME, playlistFilename);
                        loadSuccessNotificationIntent.putExtra(RETURN_EXTRA_PLAYLIST_ID, newPlaylist.id);
                        // Sent after currentPlaylist is replaced, so a receiver calling
                        // getCurrentPlaylist already finds the new playlist.
                        broadcastManager.sendBroadcast(loadSuccessNotificationIntent);
                    }
                }else{
                    Intent loadFailureNotificationIntent = new Intent();
                    loadFailureNotificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ID);
                    loadFailureNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    loadFailureNotificationIntent.putExtra(RETURN_EXTRA_STATUS_ID, status.name());
                    loadFailureNotificationIntent.putExtra(RETURN_EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(loadFailureNotificationIntent);
                }
            } else if (ACTION_EXPAND_ID.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works on the static playlist, so it must follow a load, expand or
                // setCurrentPlaylist; with nothing stored it ends ERROR_EXPANDING with an error
                // broadcast carrying neither filename nor id.
                Playlist playlistToBeExpanded = getCurrentPlaylist();
                Playlist expanded = null;
                if (playlistToBeExpanded != null) {
                    String playlistId = playlistToBeExpanded.id;
                    int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME_ID);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXPAND_EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the volatile field before the addTracks call so a cancel
                            // on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist because the expander
                                // constructor takes only its id and name.
                                expander.author = playlistToBeExpanded.author;
                                expander.artwork = playlistToBeExpanded.artwork;
                                expander.description = playlistToBeExpanded.description;
                                expander.category = playlistToBeExpanded.category;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks wins over a built result
                    // and currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // Order: status EXPANDED, AudioService notified with the source playlist,
                        // currentPlaylist replaced, broadcast sent, then an optional save that
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToBeExpanded);
                        if (expanded != null) {
                            Intent expandSuccessNotificationIntent = new Intent();
                            expandSuccessNotificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ID);
                            expandSuccessNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //allow receivers to retrieve the playlist, if they want
                            currentPlaylist = expanded;
                            expandSuccessNotificationIntent.putExtra(RETURN_EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandSuccessNotificationIntent);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }else if(ACTION_SAVE_ID.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio566898_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME_ID);
                savePlaylist(playlist, filename);
            }else if(ACTION_CANCEL_ID.equals(action)){
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread as the intent is delivered, before super queues it, so the flags
        // reach a load or expand already running instead of waiting behind it.
        if(intent != null && ACTION_CANCEL_ID.equals(intent.getAction())){
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service whatever is queued; IntentService's
            // onDestroy then quits the worker looper, so requests still waiting are dropped.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome of onHandleIntent is sent
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the field holds savePlaylist's loader, so it is left alone;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        Audio566898_PlaylistManager.currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same private file that setStatus commits to, so this works from any context of the app
        // while the service is not running.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_DATA_KEY, MODE_PRIVATE);
        if(preferences != null && preferences.contains(STATUS_DATA_STATUS_ID)){
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // PlaylistStatus constant.
            String statusName = preferences.getString(STATUS_DATA_STATUS_ID, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return Audio566898_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Each call replaces the loader in the field, so cancel and onDestroy act on the latest
        // one.
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            long now;
            Playlist loadedPlaylist = null;
            try {
                // Taken before load, so the age is measured from when loading began.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail returns null with the status still LOADING;
                // onHandleIntent then sees the cancelled loader and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }else{
                    //a positive maximum age rejects files that are too old or dated in the future
                    long playlistAge = now - loader.timestamp;
                    // Example with max age 86,400,000: now 1,000,000 and timestamp 900,000 give
                    // age 100,000, so FRESH; a timestamp of 1,100,000 gives age -100,000, so
                    // STALE.
                    if(maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }else {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent's cancel check,
                        // which can still report this load as cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        return loadedPlaylist;
                    }
                }
            }catch(FileNotFoundException notFoundException){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void savePlaylist(Playlist playlistToBeSaved, String filename) {

        boolean validFilenameExtra = filename != null && !"".equals(filename);
        // A null playlist or a null or empty filename fails without creating a loader.
        boolean failed = playlistToBeSaved == null || !validFilenameExtra;
        if (!failed) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlistToBeSaved);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    Intent saveSuccessNotificationIntent = new Intent();
                    saveSuccessNotificationIntent.setAction(BROADCAST_PLAYLIST_SAVED_ID);
                    saveSuccessNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveSuccessNotificationIntent.putExtra(RETURN_EXTRA_FILENAME, filename);
                    // Committed as SAVED before the broadcast, so a receiver calling readStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastManager.sendBroadcast(saveSuccessNotificationIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The success broadcast is skipped and the block below reports ERROR_SAVING
                    // with the filename.
                    failed = true;
                }
            }
        }
        if(failed){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void broadcastError(String filename, String playlistId){
        Intent errorNotificationIntent = new Intent();
        errorNotificationIntent.setAction(BROADCAST_ERROR_ID);
        errorNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before, telling receivers which step failed;
        // filename and playlist id are added only when not null.
        errorNotificationIntent.putExtra(RETURN_EXTRA_STATUS_ID, status.name());
        if(filename != null){
            errorNotificationIntent.putExtra(RETURN_EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            errorNotificationIntent.putExtra(RETURN_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorNotificationIntent);
    }

    private void setStatus(PlaylistStatus status){
        this.status = status;
        // commit writes synchronously on the calling thread, so readStatus sees the new value as
        // soon as this returns.
        SharedPreferences preferences = getSharedPreferences(STATUS_DATA_KEY, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_DATA_STATUS_ID, status.name());
                editor.commit();
            }
        }
    }
}
