/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, and reports each
 * outcome with local broadcasts. LOAD reads a file through a PlaylistLoader, checks its age and
 * stores the result in the static currentPlaylist. EXPAND builds a larger playlist from
 * currentPlaylist plus four string-array resources, and may then save it. SAVE writes
 * currentPlaylist to a file. Every step goes through setStatus, which updates a volatile field and
 * a SharedPreferences entry so the static readStatus helpers can see it from other components;
 * CANCEL is acted on in onStartCommand by flagging the loader and expander the worker is using.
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

public class Audio566899_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it, and they end in
	 * ERROR_EXPANDING or ERROR_SAVING if no LOAD or setCurrentPlaylist has set it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true by CANCEL; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
	 * falls back to 86400000 ms (one day) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.LOAD");
		intent.setClass(context, Audio566899_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns a playlist only in the FRESH case and also notifies AudioService then; the STALE,
	 * not-found, failed and cancelled cases return null with the status set as noted below.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age is measured from the start of the request, not from
				// when reading finished.
				final long loadTimeMillis = System.currentTimeMillis(); 
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here, so status stays LOADING and null is
				// returned. A failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = loadTimeMillis - playlistLoader.timestamp;
					// With max age 1000 ms: a timestamp 400 ms old gives age 400, which is FRESH.
					// A timestamp 1500 ms old gives STALE. A timestamp in the future gives a
					// negative age and also STALE.
					if (maxAgeMillis <= 0L || ( ageMillis >= 0L && ageMillis <= maxAgeMillis ) ) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefsName = "com.selvario.kou.samo_zaein.Audio566899.PlaylistManager";  
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getActionPrefix() {
		return "com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio566899_PlaylistManager() {
		super(Audio566899_PlaylistManager.class.getSimpleName());
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader in use during SAVING is not cancelled, so a save can finish. Otherwise a
		// pending or running loader is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )  {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded before the filename check, so an empty filename goes from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading and takes priority: any status loadPlaylist set, even
					// FRESH, is overwritten with CANCELLED_LOADING. An expander cancelled during
					// an earlier EXPAND also triggers this branch.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent loadNotificationIntent = new Intent();
							loadNotificationIntent.setAction("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
							loadNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadNotificationIntent);
						}
					} else {
						Intent loadNotificationIntent = new Intent();
						loadNotificationIntent.setAction("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						loadNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
						loadNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(loadNotificationIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the expansion uses one source even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					Playlist playlist = null;
					// All four ids default to 0, so the sender must supply each of them for the
					// getStringArray calls below.
					int filesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeded.
					if (!"".equals(filename) && intent.getBooleanExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Metadata is copied from the source. The four arrays are passed to
							// addTracks in that order.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build discards the built playlist
					// and reports CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent expandNotificationIntent = new Intent();
							expandNotificationIntent.setAction("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later SAVE writes the expanded
							// version.
							currentPlaylist = playlist;
							expandNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandNotificationIntent);
						}
						
						// Save the expanded playlist if requested.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.SAVE".equals(action)) {
				// Set before the save begins, so onDestroy leaves this save's loader running.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Reuses the playlistLoader field, so the SAVING check in onDestroy applies to this loader. On
	 * success it sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					// Notify done
					setStatus(PlaylistStatus.SAVED);
					Intent saveNotificationIntent = new Intent();
					saveNotificationIntent.setAction("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveNotificationIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} // else error;
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit, not apply, so the write is done before this returns and readStatus in another
	 * component sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String prefsName = "com.selvario.kou.samo_zaein.Audio566899.PlaylistManager";  
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it is at send time, so callers must set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorNotificationIntent = new Intent();
		errorNotificationIntent.setAction("com.selvario.kou.samo_zaein.Audio566899.PlaylistManager.broadcast.ERROR");
		errorNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorNotificationIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorNotificationIntent);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the stored status rather than the field, so the result still holds after the service
	 * is destroyed until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or EXPAND intent is in progress, and also if one was left in that state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Pairs SAVING with EXPANDING because an EXPAND with SAVE_AFTER_EXPANDING moves from one
	 * straight into the other.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
}
