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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * in the background and reports the results through local broadcasts.
 */
public class Audio566881_PlaylistManager extends IntentService
{
    // Stores the current status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    /**
     * The worker thread writes these, and the main thread reads or cancels them in
     * onStartCommand() and onDestroy(), so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;  
    private volatile Playlist.PlaylistExpander expander;  
    /**
     * A CANCEL intent sets this on the main thread and the worker reads it. This class never
     * clears it, so later LOADs in the same instance report CANCELLED_LOADING.
     */
    private volatile boolean cancelled;   
    // Local broadcast manager for sending
    private LocalBroadcastManager broadcastManager;  
    // Container for the currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     * 
     * @return  the prefix
     */
    public static String getActionPrefix() 
    {
        // Actions and broadcasts use this prefix. Extras use
        // com.selvario.kou.samo_zaein.PlaylistManager.extra. instead, without the Audio566881 part.
        return "com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.";
    }

    
    /**
     * Creates a LOAD intent to be sent to the Audio566881_PlaylistManager.
     * <br>
     * Starts loading the specified playlist unconditionally, since the
     * maximum age is set to zero milliseconds.
     * 
     * @param context
     * @param originalFilename  the filename under which the playlist was
     *                          last saved
     * @return  the created intent 
     */
    static Intent createLoadIntent(Context context, String originalFilename)
    {
        Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.LOAD", null, context,
                Audio566881_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", originalFilename);
        // A maximum age of zero makes loadPlaylist() accept the file whatever its timestamp.
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    
    /**
     * Loads a playlist file with the specified name.
     * 
     * @param loadFilename
     * @param maxAgeMillisecs
     * @return a populated Playlist object or null if it's not been loaded
     *         because of an error, because it was cancelled or because it
     *         is older than the given maximum age
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs)
    {
        playlistIo = new Playlist.PlaylistLoader(); 
        Playlist playlist = null;
        if (playlistIo != null)
        {
            try
            {
                // Current time, used to work out the age of the playlist
                long now = System.currentTimeMillis();

                // Loads the playlist file
                playlistIo.load(this, loadFilename);

                // Creates a new Playlist object from the loaded file, unless
                // cancelled or failed
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed())
                {
                    // Uses the loaded playlist unless its age exceeds the
                    // required limit
                    boolean freshPlaylist = false;
                    boolean stalePlaylist = false;
                    // Age is measured from a time taken before the load started. With a limit of
                    // 86400000 ms, a file saved 25 hours earlier has an age of 90000000 and is
                    // STALE. A timestamp in the future gives a negative age, which is also STALE
                    // unless the limit is zero or less.
                    long age = now - playlistIo.timestamp;
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
                        freshPlaylist = true;
                    else
                        stalePlaylist = true;
                    if (freshPlaylist)
                    {
                        playlist = playlistIo.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else if (stalePlaylist)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistIo.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay above the IOException catch, its superclass; Java rejects
                // the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        // Null means stale, not found, an I/O error, or a cancelled or failed load. A cancelled
        // load without an exception leaves the status as the caller set it.
        return playlist;
    }
    
    
    /**
     * Reads the stored status of the manager
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
            "com.selvario.kou.samo_zaein.Audio566881.PlaylistManager", Context.MODE_PRIVATE);
        // The status comes from shared preferences, not the field, so any component with a context
        // can query it, even after the service has ended. An unknown stored name makes valueOf()
        // throw IllegalArgumentException.
        if (settings != null && settings.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(settings.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }
    
    // Setter for caching 
    static void setCurrentPlaylist(Playlist playlist)
    {
    	// The field is static, so the cached playlist is shared by all service instances and
    	// outlives each of them within the process.
    	Audio566881_PlaylistManager.currentPlaylist = playlist;
    }

    
    /**
     * Saves a playlist file to the specified filename
     * 
     * @param savedPlaylist
     *            the playlist to be saved
     * @param saveFilename
     *            the file name to use
     */
    private void savePlaylist(Playlist savedPlaylist, String saveFilename)
    {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast, before SAVING is ever set.
        if (savedPlaylist == null 
                || saveFilename == null || "".equals(saveFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Sets the playlist loader's playlist property value to be saved
        playlistIo = new Playlist.PlaylistLoader(savedPlaylist);
        if (playlistIo != null)
        {
            try
            {
                // Saves the playlist to the given file
                playlistIo.save(this, saveFilename);
                // SAVED is stored before the broadcast, so receivers that read the status see the
                // final value.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", saveFilename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }
    
    // Centralised method for setting the status
    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the error broadcasts, and the preference copy feeds readStatus().
        this.status = status;

        // Keeps the status in the shared preferences
        SharedPreferences settings = this.getSharedPreferences("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager",
            Context.MODE_PRIVATE);
	if (settings != null)
	{
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null)
	    {
		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so readStatus() sees the new status as soon as this
		// returns.
		editor.commit();
	    }
	}

    }
    // Centralised method for sending error messages through to the activity
    private void broadcastError(String filename, String playlistId)
    {
	Intent intent = new Intent();
	intent.setAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The status field is sent as it stands, so callers must call setStatus() before this.
	intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
	if (filename != null)
	    intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
	if (playlistId != null)
	    intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	broadcastManager.sendBroadcast(intent);
    }

    // Returns the cached current playlist
    static Playlist getCurrentPlaylist()
    {
        return Audio566881_PlaylistManager.currentPlaylist;
    }

    // Status enquiry method
    static boolean isExpanding(ContextWrapper context)
    {
    return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Status enquiry method
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and as saving in isSavingOrExpanding().
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Status enquiry method
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    

    public Audio566881_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent().
        super("Audio566881_PlaylistManager");	
    }
    
    /**
     * Service lifecycle method handler
     * <br>
     * Sets up the local broadcast manager to exchange events between
     * the service and the activity. 
     * 
     */
    @Override
    public void onCreate()
    {
	super.onCreate();

	//
	// Use LocalBroadcastManager for communication between the service and
	// listeners 
	//
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /**
     * Service lifecycle method handler
     * <br>
     * Stops loading/expansion tasks in progress in order to free
     * up resources. Sets the loader's state to cancelled to prevent
     * further updates.
     */
    @Override
    public void onDestroy()
    {
	//
	// Stopping activities that might be in progress
	//
	if (status != PlaylistStatus.SAVING 
	        && playlistIo != null 
	        && (playlistIo.isRunning() 
	                || playlistIo.isPending()))
	    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	// The expander is cancelled whatever the status. The loader above is left to finish while the
	// status is SAVING.
	if (expander != null 
	        && (expander.isRunning() 
	                || expander.isPending()))
	    expander.cancel();
	
	super.onDestroy();
    }
    
    
    /**
     * Inherited service callback.
     * <br>
     * Called in response to a Context's 
     * {@link Context#startService(Intent)}.
     * <br>
     * A CANCEL action stops the tasks in progress and the service itself
     * straight away, before the intent gets queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null)
	{
	    String action = intent.getAction();
	    // This is handled here on the main thread because onHandleIntent() runs intents one at a
	    // time, and a queued CANCEL would wait until the current task ended.
	    if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.CANCEL".equals(action))
	    {
		//
		// Stops tasks in progress
		//
		cancelled = true;
		if (playlistIo != null)
		    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
		    expander.cancel();
		        
		// Also stopping ourselves
		stopSelf();
	    }
	}

	// The CANCEL intent is still passed on and queued, and onHandleIntent() simply returns for it.
	return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Inherited service callback
     * <br>
     * Handles incoming Intents as they come in with the corresponding action 
     * that needs to be carried out.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        long maxAgeMillisecs;
        String loadFilename;
        String action;
	if (intent != null)
	{
	    action = intent.getAction();
	    if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.LOAD".equals(action))
	    {
	        // LOADING is stored before the filename is checked, so a null or empty name moves it
	        // straight to ERROR_LOADING.
	        setStatus(PlaylistStatus.LOADING);
		loadFilename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
            	// Defaults to 24 hours
            	maxAgeMillisecs = intent.getLongExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS",
            	        86400000L);

	        Playlist playlist = null;
	        
        	if (loadFilename == null 
        	        || "".equals(loadFilename))
        	{
        	    setStatus(PlaylistStatus.ERROR_LOADING);
        	    broadcastError(loadFilename, null);
			return;
        	}
        	
		playlist = loadPlaylist(loadFilename, maxAgeMillisecs);
		// This is checked after loading because a cancel only flags the loader. An expander left
		// from an earlier EXPAND also counts here if it was cancelled.
		if (cancelled ||
			(playlistIo != null && playlistIo.isCancelled()) || 
			(expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(loadFilename, null);
			return;
		}
	
            	// This covers STALE, NOT_FOUND and ERROR_LOADING. The broadcast carries whichever
            	// status loadPlaylist() left.
            	if (playlist == null)
            	{
            		Intent i = new Intent();
            		i.setAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		i.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
                		i.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", loadFilename);
                		broadcastManager.sendBroadcast(i);
	                	return;
		}

		if (playlist != null)
		{
			// The static cache is updated before the broadcast, so receivers calling
			// getCurrentPlaylist() get this playlist.
			Intent i = new Intent();
			i.setAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
                	//
                	// Stores the loaded playlist as the current one
                	//
                		currentPlaylist = playlist;
			i.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", loadFilename);
			i.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
        	}
            	
            	return;
	    }
	    if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.EXPAND".equals(action))
	    {
	        setStatus(PlaylistStatus.EXPANDING);

	        boolean saveAfterExpanding;
	        int titlesResId;
	        int descriptionsResId;
	        int filesResId;
	        int trackTypesResId;
	        String saveFilename;
	        Playlist expandedPlaylist;
	        // This local hides the static field for the rest of the branch. Without a cached
	        // playlist, expansion fails with ERROR_EXPANDING and a null playlist id.
	        Playlist currentPlaylist = getCurrentPlaylist();
	    		String currentPlaylistId = null;
	    		if (currentPlaylist != null)
	    			currentPlaylistId = currentPlaylist.id; 
	    		else
	    		{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, currentPlaylistId);
	        		return;
	    		}
	    		
		    // A missing extra leaves an id at 0, and getStringArray(0) throws
		    // Resources.NotFoundException, which is not caught here.
		    filesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", 0);
		    titlesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", 0);
		    descriptionsResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    trackTypesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        saveFilename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
	        // A null filename passes this test, so saving then depends only on the flag, and
	        // savePlaylist() reports ERROR_SAVING.
	        saveAfterExpanding = !"".equals(saveFilename) 
        		&& intent.getBooleanExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            	expandedPlaylist = null;
	        // Reports a cancellation requested by the user
	        if (cancelled)
	        {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, currentPlaylist.id);
	            return;
	        }
            	// using a Resources object to access this app's resources and
            	// loading the string arrays to be used for initializing the 
            	// tracks to add
            	else if (currentPlaylist != null)
            	{
            		Resources resources = getResources();
            		if (resources != null)
            		{
                		// Merges the additional tracks into the original playlist
                		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				if (expander != null)
				{
					String[] titles;
					String[] files;
					String[] descriptions;
					String[] trackTypes;
	                		files = resources.getStringArray(filesResId);
	                		titles = resources.getStringArray(titlesResId);
	                		descriptions = resources.getStringArray(descriptionsResId);
	                		trackTypes = resources.getStringArray(trackTypesResId);
                    		expander.author      = currentPlaylist.author;
                    		expander.artwork     = currentPlaylist.artwork;
                    		expander.description = currentPlaylist.description;
                    		expander.category    = currentPlaylist.category;
	                		// The arrays are passed in the order files, titles, descriptions,
	                		// track types.
	                		expander.addTracks(
                        		files, titles, descriptions, trackTypes);

        		        // Sets up the expanded version of the playlist using the newly loaded
                        		// file list and descriptors
              	  	 	expandedPlaylist = expander.build();
              	  	 }
            		}		
            	}

	        // This is checked before the result is used, so a cancelled expansion never replaces
	        // the cached playlist.
	        if (expander != null && (expander.isCancelled()))
	        {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, currentPlaylist.id);
			return;
	        }

	        if (expandedPlaylist != null)
	        {
	            setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(currentPlaylist);

	            if (expandedPlaylist != null)
	            {
	            	Intent i = new Intent();
	            	i.setAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            	i.addCategory(Intent.CATEGORY_DEFAULT);
                	//
                	// Stores the expanded playlist as the current one
                	//
                    Audio566881_PlaylistManager.currentPlaylist = expandedPlaylist;
                    i.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	            	broadcastManager.sendBroadcast(i);
	        	}

	            // Saving runs after the EXPANDED broadcast, so the status then moves to SAVING and
	            // then to SAVED or ERROR_SAVING.
	            if (saveAfterExpanding)
	                savePlaylist(expandedPlaylist, saveFilename);
            	}
            	else
            	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, currentPlaylistId);
        	}
            	
            	return;
	    }
    		if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.SAVE".equals(action))
    		{
        		// SAVING is set here and set again inside savePlaylist(), unless that method
        		// rejects its arguments.
        		setStatus(PlaylistStatus.SAVING);
        		Playlist currentPlaylist = getCurrentPlaylist();
        		String saveFilename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
        		savePlaylist(currentPlaylist, saveFilename);
        		return;
        	}
        
		if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.CANCEL".equals(action))
	    {
	    		// Processed directly in onStartCommand()
	    		return;
	    	}
	}
    }
}
