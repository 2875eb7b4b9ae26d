/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress as a PlaylistStatus kept in private SharedPreferences and reports outcomes through
 * local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE actions around the static
 * currentPlaylist: a successful load sets it, expand reads and replaces it, and save writes it
 * out. CANCEL is acted on in onStartCommand on the main thread, which flags the active loader or
 * expander so that the work running on the worker thread ends as cancelled. Static helpers let
 * other components read the persisted status without binding to the service.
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

public class Audio566895_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the status that setStatus also persists. It is volatile because onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance for as long as the
     * process lives; expand and save both start from it.
     */
    private static Playlist currentPlaylist  = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
     * reach it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so once a CANCEL arrives, every later load or expand handled by this
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio566895_PlaylistManager() {
        super("Audio566895_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.example.player.Audio566895.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * is greater than 0, so a saved file of any age is accepted. The one-day default applies only
     * when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.player.Audio566895.PlaylistManager.action.LOAD", null, context,
                Audio566895_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last committed state. A missing key yields UNKNOWN, while a stored string that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.example.player.Audio566895.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                String statusStr = preferences.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return(result);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(Audio566895_PlaylistManager.getStatus(context)
                == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio566895_PlaylistManager.getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio566895_PlaylistManager.getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so the new status is persisted before any broadcast sent
     * after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(
                "com.example.player.Audio566895.PlaylistManager", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a worker that is
     * still busy with an earlier intent. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.example.player.Audio566895.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(this.playlistExpander != null)
                    this.playlistExpander.cancel();
                this.stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
        // A save reuses playlistLoader (see savePlaylist), so while the status is SAVING the
        // loader is left alone and the write is not marked cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.playlistLoader != null && (this.playlistLoader.isRunning()
                    || this.playlistLoader.isPending())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(this.playlistExpander != null && (this.playlistExpander.isRunning()
                || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.example.player.Audio566895.PlaylistManager.action.LOAD".equals(action)) {
                this.loadPlaylist(intent);
            } else if("com.example.player.Audio566895.PlaylistManager.action.EXPAND".equals(action)) {
                this.expandPlaylist(intent);
            } else if("com.example.player.Audio566895.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is currently held statically, using the filename
                // extra.
                this.savePlaylist(this.currentPlaylist, intent.getStringExtra(
                        "com.example.player.PlaylistManager.extra.FILENAME"));
            } else if("com.example.player.Audio566895.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure or cancellation occurred. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio566895.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null)
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void loadPlaylist(Intent intent) {
        this.setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day (24 × 60 × 60 × 1000).
        long maxAgeMillisec = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if(filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }

        Playlist playlist = this.loadPlaylist(filename, maxAgeMillisec);

        // Checked after loading, so a cancellation overrides even a successful load. It also
        // considers an expander left over from an earlier expand in this instance.
        if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
        } else {
            if(playlist != null) {
                this.broadcastLoaded(playlist, filename);
            } else {
                // The broadcast carries the status loadPlaylist left behind, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                this.broadcastNotLoaded(filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if(this.playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long ageMillis = now - this.playlistLoader.timestamp;
                    // Example: with a maxAge of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, ageMillis is 90,000,000 > maxAge, so the status becomes STALE and null
                    // is returned. A negative age, meaning a timestamp in the future, is also
                    // treated as stale.
                    if(maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced only here, after the cancellation check, so a
            // cancelled load never becomes current.
            this.currentPlaylist = playlist;
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void expandPlaylist(Intent intent) {
        Playlist playlist = null;
        String filename = null;

        this.setStatus(PlaylistStatus.EXPANDING);

        // Expansion builds a new playlist from the current one, so without a loaded playlist it
        // fails at once (see the else branch below).
        Playlist current = this.currentPlaylist;
        if(current != null) {
            String playlistId = current.id;
            int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            // A null filename passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(
                            "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Checked before any resources are read, so a cancel that is already pending skips all
            // the work.
            if(this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else if(current != null) {
                Resources resources = this.getResources();
                if(resources != null) {
                    // The new playlist keeps the id and name of the one it extends.
                    this.playlistExpander = new Playlist.PlaylistExpander(
                            current.id, current.name);
                    if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the metadata of the one it extends.
                        this.playlistExpander.author = current.author;
                        this.playlistExpander.artwork = current.artwork;
                        this.playlistExpander.description = current.description;
                        this.playlistExpander.category = current.category;
                        playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation during addTracks or build takes precedence over a playlist that was
            // built anyway.
            if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
            } else {
                if(playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion; the expanded
                    // one only becomes current below.
                    AudioService.onPlaylistExpanded(current);

                    if(playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                "com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and later expands work on the expanded playlist.
                        this.currentPlaylist = playlist;
                        expandedIntent.putExtra(
                                "com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving comes after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if(save)
                        this.savePlaylist(playlist, filename);
                }
            }
        } else {
            // Nothing is loaded to expand, so neither a filename nor a playlist id is available
            // for the error broadcast.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
        }
    }

    /**
     * Every path that does not return after a successful save, including a null playlist, an empty
     * or null filename and a caught IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null) {
            if(filename != null && !"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Replacing playlistLoader while the status is SAVING keeps onDestroy from
                // cancelling this write.
                this.playlistLoader = new Playlist.PlaylistLoader(playlist);
                if(this.playlistLoader != null) {
                    try {
                        this.playlistLoader.save(this, filename);
                        this.setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
}
