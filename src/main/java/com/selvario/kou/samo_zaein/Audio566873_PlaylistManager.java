/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome through local broadcasts and persisting a status in SharedPreferences
 * that the static readers poll. LOAD reads a file through a PlaylistLoader and rejects it when
 * older than the max age; EXPAND builds a larger playlist from string-array resources on top of
 * the current one and may save it; SAVE writes the current playlist. The static currentPlaylist is
 * the state shared between these actions, so EXPAND and SAVE rely on an earlier successful LOAD or
 * setPlaylist. CANCEL is acted on in onStartCommand on the main thread, by flagging the service
 * and stopping the active loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio566873_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
	 * on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Set by CANCEL on the main thread and never cleared by this class; the worker checks it after
	 * a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader or expander in use, held in fields so CANCEL and onDestroy on the main thread can
	 * stop it.
	 */
	private volatile Playlist.PlaylistLoader fileIo;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.example.vendor.samo_zaein.Audio566873.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service is
	 * gone; UNKNOWN when nothing is stored, and valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.example.vendor.samo_zaein.Audio566873.PlaylistManager", MODE_PRIVATE);
		if (null!=prefs && prefs.contains("STATUS")) {
			status=PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist currentPlaylist) {
		Audio566873_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	public Audio566873_PlaylistManager() {
		super(Audio566873_PlaylistManager.class.getSimpleName());
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; a running or pending load is cancelled by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING && 
			null != fileIo && 
			(fileIo.isRunning() || fileIo.isPending())) {
			fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && 
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the current job; the intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (null!=intent) {
			String action=intent.getAction();
			if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled=true;
				if (null!=fileIo) {
					fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null!=expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A max age of 0 means no age limit in loadPlaylist; without this extra, onHandleIntent
	 * defaults to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =new Intent("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.LOAD", null, context, Audio566873_PlaylistManager.class);
		
		intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null!=intent) {
			final String action = intent.getAction();
			
			if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
					
				final String filename=intent.getStringExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.example.vendor.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
					
				
				Playlist playlist=null;
				
				// A null or empty filename ends the job with ERROR_LOADING without creating a
				// loader.
				if (null != filename && !"".equals(filename)) {
					playlist=loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading, so a cancelled job reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || 
					(null != fileIo && fileIo.isCancelled()) || 
					(null!=expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (null != playlist) {
						Intent loadedIntent=new Intent();
						
						loadedIntent.setAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						// Reached when loadPlaylist returned null without cancellation; the STATUS
						// extra carries the reason it set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent=new Intent();

						notLoadedIntent.setAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				
			} else if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so a later setPlaylist cannot swap the playlist during
				// this expansion.
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					
					Playlist expandedPlaylist=null;
				
					//get config params
					final int filesResId = intent.getIntExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(
							"com.example.vendor.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist){
						Resources res = getResources();
						if (null != res) {
							// The expander starts from the current playlist's id and name, takes
							// its metadata below, and builds a new playlist from the four parallel
							// arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								
								// copy the playlist's data to the expander
								expander.author=playlist.author;
								expander.artwork=playlist.artwork;
								expander.description=playlist.description;
								expander.category=playlist.category;
								
								expandedPlaylist=expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (null!=expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						Intent expandedIntent=new Intent();
						
						expandedIntent.setAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs in the same job after the EXPANDED broadcast, so listeners
						// see PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.SAVE".equals(action)) {
				// A null playlist or filename is handled inside savePlaylist, which then sets
				// ERROR_SAVING and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME"));
			
			} else if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Writes through a new PlaylistLoader kept in fileIo; on success stores SAVED and broadcasts
	 * PLAYLIST_SAVED, while invalid input or an IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null!=playlist && null!=filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			if ((fileIo = new Playlist.PlaylistLoader(playlist)) == null)
				return;
			try {
				fileIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent=new Intent();
				
				intent.setAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.example.vendor.samo_zaein.Audio566873.PlaylistManager", MODE_PRIVATE);
		if (null!=prefs) {
			SharedPreferences.Editor editor=prefs.edit();
			if (null!=editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must run first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent=new Intent();
		
		intent.setAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.STATUS", this.status.name());
		if (null!=filename)
			intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", filename);
		if (null!=playlistId) {
			intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file, having set the matching
	 * status in each case except cancellation, where the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		if ((fileIo = new Playlist.PlaylistLoader()) == null) {
			return(null);
		}

		try {
			// The time is taken before loading, so the age is measured from when the load began.
			final long now = System.currentTimeMillis();

			fileIo.load(this, filename);

			if (fileIo.isCancelled() || fileIo.hasFailed()) {
				if (fileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return(null);
			}

			final long age = now - fileIo.timestamp;

			// A future timestamp (negative age) also counts as stale; e.g. a max age of 86400000
			// and a file stamped 90000000 ms ago gives STALE, while a max age of 0 or less skips
			// the check.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				//age is too old
				setStatus(PlaylistStatus.STALE);
				return(null);
			}

			playlist = fileIo.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}

}
