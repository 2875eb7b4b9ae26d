/*
 * Runs playlist work on a background worker. LOAD reads a stored playlist through
 * Playlist.PlaylistLoader. EXPAND rebuilds the current playlist with tracks from string-array
 * resources through Playlist.PlaylistExpander. SAVE writes the current playlist to a file. Results
 * go out as local broadcasts carrying the file name, playlist id or status, and loaded or expanded
 * playlists become the shared static current playlist. Each step records its PlaylistStatus both
 * in a field and in private shared preferences, so static helpers can report the state outside the
 * service. CANCEL is acted on in onStartCommand as soon as it arrives, by flagging the instance
 * and stopping any running loader or expander.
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

public class Audio566903_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by the static accessors. It is replaced after each successful
   * load or expansion, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only from onStartCommand on CANCEL and never cleared. Once it is set, every later LOAD,
   * and every EXPAND that finds a current playlist, handled by this instance reports a cancelled
   * status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written to preferences by setStatus. broadcastError and the not-loaded
   * broadcast report this field, so it must be set before either is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio566903_PlaylistManager()
  {
    super("Audio566903_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for fileName with a max age of zero. Zero turns off the age check in
   * loadPlaylist, so a stored playlist is accepted however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.LOAD", null, context, Audio566903_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING, or after
   * a cancelled load; only success notifies AudioService. The loader is kept in a field so a
   * CANCEL can reach it mid-load.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist loadedPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before load runs, so the age is measured from the start of the read rather than
        // the end.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with the 86400000 ms default from onHandleIntent and a timestamp 25 hours
          // before now, age is 90000000, which is over the limit, so the playlist is rejected as
          // STALE.
          long age = now - this.loader.timestamp;
          // A positive max age rejects stored playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          loadedPlaylist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(loadedPlaylist);
          return loadedPlaylist;
        }
        // A cancelled loader throws nothing, so the status stays LOADING and the result is null.
        // A failed one sets ERROR_LOADING.
        if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return loadedPlaylist;
  }
  
  /**
   * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored. It
   * works from any ContextWrapper, so code outside the service can query it. valueOf accepts only
   * PlaylistStatus constant names, which is what setStatus writes.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus storedStatus = defaultStatus;
    if (preferences != null)
    {
      storedStatus = defaultStatus;
      if (preferences.contains("STATUS")) {
        storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return storedStatus;
  }
  
  /**
   * Every action and broadcast name in this class begins with this string; the extra keys do not.
   */
  public static String getActionPrefix()
  {
    return "com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves only with a non-null playlist and a non-empty file name. A rejected input or an
   * IOException ends as ERROR_SAVING plus an error broadcast, while success sends PLAYLIST_SAVED
   * with the file name. The loader field now wraps the playlist, and onDestroy leaves it running
   * because status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is in place before the next step, such as a
   * broadcast, runs.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the ERROR broadcast with the current status field as the reason. The file name and
   * playlist id are added only when they are known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    boolean expanding = false;
    if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      expanding = true;
    }
    return expanding;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
    if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = readStatus(contextWrapper);
    if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled on destroy. A running or pending load is marked
    // CANCELLED directly through its state field.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * IntentService calls this for one intent at a time on its worker thread, so LOAD, EXPAND and
   * SAVE never overlap within this instance.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before validation, so status readers see that work has started even
        // when the name is then rejected.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
        // Without this extra, playlists older than 86400000 ms (24 hours) are rejected;
        // createLoadIntent always passes 0 instead.
        long maxAgeMillis = intent.getLongExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // This check comes after the load returns, so a CANCEL that arrives during the load turns
        // the result into CANCELLED_LOADING whatever loadPlaylist produced.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast goes out, so receivers that call getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
        // loader was cancelled without throwing.
        notLoadedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a later setCurrentPlaylist cannot swap the source
        // mid-expansion. playlistId is likewise fixed here for the error broadcasts.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // Each of the four ids must name a string-array resource. The arrays are handed to
        // addTracks together.
        int filesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A missing FILENAME extra still passes this test, since "".equals(null) is false;
        // savePlaylist then rejects the null name with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes its id and name from the source, and the fields set below pass on
            // author, artwork, description and category from the source too.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.artwork = sourcePlaylist.artwork;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.category = sourcePlaylist.category;
              expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL that arrives during addTracks or build is detected here and takes precedence
        // over any playlist that was built.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving runs after the EXPANDED broadcast, so its PLAYLIST_SAVED or ERROR broadcast
          // follows it, and the stored status ends as SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; this earlier write marks the status before the
        // file name is checked.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL has already been acted on in onStartCommand, so its queued copy does nothing here.
      if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, ahead of the queue, so a CANCEL can
    // interrupt work that onHandleIntent is still doing. The intent is still passed to super,
    // which queues it.
    if ((intent != null) && ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
