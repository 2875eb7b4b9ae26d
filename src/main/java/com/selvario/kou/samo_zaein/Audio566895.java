/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio566895_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. The playlist field, the playerService reference and the auto-play flags
 * are shared by the lifecycle methods, the service connection and the receivers. onCreate builds
 * or requests the playlist, onStart binds the service and registers the receivers, and the
 * connection callback then reconciles the activity's playlist with the service's. onStop saves an
 * expandable playlist, unbinds and unregisters. The per-track context menu sets a track as
 * ringtone, notification or alarm sound, shares it, shows its track info, and runs cache and
 * playback actions.
 */
package com.selvario.kou.samo_zaein;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter as both the row click listener and the context menu creator.
 */
public class Audio566895 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and set to null in onDestroy; until the connection
	 * arrives it is null, which is why nearly every use is guarded.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection; when cacheService is null, the cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being looked up; it is saved under "GettingTrackInfo" so that a
	 * lookup interrupted by recreation starts again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of the last stream whose metadata came back empty; volatile so that a write on one
	 * thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; only then is the
	 * playlist loaded from and saved to the JSON file.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the playlist and the service are available;
	 * refreshList and the connection callback clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; survives recreation through the
	 * saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; saved and restored so that onCreate
	 * can tell a dialog is coming back.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRefresher cacheRefresher;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fetches the app accent colour once.
	 */
	int accentColor = -1;
	/**
	 * Remembers which sound was requested (1 ringtone, 2 notification, 3 alarm) and for which
	 * track across the permission dialogs and callbacks; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting tints; applyIconColors replaces both once the theme or toolbar colours are known.
	 */
	private int primaryIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound is true once connected; serviceBinding is true from the bind call on. onStart
	 * skips binding while either is set, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; the lookup callbacks use it to
	 * touch dialogs there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 for none; it is reset to -1 once it
	 * has been acted on, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect it shares one playlist between activity and service: it adopts the service's
	 * playlist when it is the same one, hands over the activity's when the service has none, and
	 * then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio566895.this.playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio566895.this.serviceBound = true;
			Audio566895.this.refreshPlaybackUi();
			// A service already paused on this playlist makes the elapsed time blink straight
			// away, as the Paused broadcast would.
			if (Audio566895.this.playerService != null && Audio566895.this.isPlayingThisPlaylist()
					&& Audio566895.this.playerService.getState() == AudioService.PlaybackState.Paused) {
				Audio566895.this.startBlinking();
			}
			if (Audio566895.this.playlist != null && Audio566895.this.playerService != null) {
				Playlist servicePlaylist = Audio566895.this.playerService.getPlaylist();
				// When the service already holds the same playlist, the activity takes the
				// service's instance so that both see one current index and state, and the adapter
				// is pointed at it. A different non-empty playlist is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio566895.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio566895.this.playlist = servicePlaylist;
						Audio566895.this.playerService.startPosition = 0;
						Audio566895.this.playerService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio566895.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by the activity's, with the
					// start position reset and auto-resume off.
					Audio566895.this.playerService.setPlaylist(Audio566895.this.playlist);
					Audio566895.this.playerService.startPosition = 0;
					Audio566895.this.playerService.setAutoResume(false);
				}
				// A track index from the launch intent wins over the generic auto-play flag; both
				// are cleared so that playback starts only once per launch.
				if (Audio566895.this.autoPlayTrack >= 0) {
					Audio566895.this.playTrack(Audio566895.this.autoPlayTrack);
					Audio566895.this.autoPlayTrack = -1;
					Audio566895.this.autoPlayPending = false;
				} else if (Audio566895.this.autoPlayPending) {
					Audio566895.this.playTrack(0);
					Audio566895.this.autoPlayPending = false;
				}
			}
			Audio566895.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio566895.this.serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at the shared cache file and this screen's own
	 * cache file is merged into it. On disconnect cacheRefresher is dropped with the flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio566895.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio566895.this.cacheBound = true;
			Audio566895.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio566895.this.cacheService.mergeCache("Audio566895_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio566895.this.cacheBound = false;
			Audio566895.this.cacheRefresher = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current flag and then flips it, so the time view alternates
			// between visible and invisible.
			if (Audio566895.this.currentTimeView != null) {
				int visibility;
				if (Audio566895.this.blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				Audio566895.this.currentTimeView.setVisibility(visibility);
				Audio566895.this.blinkVisible = !Audio566895.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label, then reposts itself one second
	 * later only while the service is playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio566895.this.playerService != null) {
				if (Audio566895.this.seekBar != null) {
					int position = Audio566895.this.playerService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (position != -1) {
						Audio566895.this.seekBar.setProgress(position);
						Audio566895.this.setCurrentTime(Audio566895.formatTime(position));
					} else {
						Audio566895.this.seekBar.setProgress(position);
						Audio566895.this.setCurrentTime("0:00");
					}
					if (Audio566895.this.playerService.isPlaying()) {
						Audio566895.this.seekBar.postDelayed(Audio566895.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item. A title gets its known details in brackets, for
	 * example "Song" with artist "A" and year "1999" but no album becomes "Song (A, 1999)", and
	 * with album "B" and year only it becomes "Song (B, 1999)". An item without a title falls back
	 * to its uri.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A shareable item has its uri appended after a space; otherwise only the title
				// text is used.
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always passed through the listening_to format string, so even an item with
		// neither title nor uri yields non-empty text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request code doubles as
	 * the sound type, so onRequestPermissionsResult can map it back with the same numbers.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Without the permission, the method either explains first (when Android says a rationale
		// should be shown) or asks directly; in both cases the work continues in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showPermissionDialog wires the same listener to OK and Cancel, so which
						// separates them; anything but OK drops the pending request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio566895.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Audio566895.this.pendingRequestCode);
							return;
						}
						Audio566895.this.pendingRequestCode = -1;
						Audio566895.this.pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio566895.this.pendingRequestCode = -1;
						Audio566895.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Permission already held: the sound is set at once and the pending values are cleared,
		// since no callback will follow.
		switch (requestCode) {
			case 1:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis along as the
	 * max-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.example.player.Audio566895.PlaylistManager.action.LOAD", null, this,
				Audio566895_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio566895_playlist.json");
		intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. The song title from the metadata is appended
	 * under the item title after a blank line, and the server figures are joined one per line.
	 */
	private void fillStreamInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, so only that exact object counts as no
		// metadata; any other result is formatted.
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Tag fields are blanked so that onPrepareDialog hides the artist, album and year sections
		// for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending item before posting, so a later showDialog(3) does not
	 * restart the lookup. The dialog work is posted to the main-thread handler, which swaps the
	 * progress dialog (3) for the info dialog (2).
	 */
	private void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio566895.this.removeDialog(3);
					Audio566895.this.fillStreamInfo(item, metadata);
					Audio566895.this.trackInfoScrollY = 0;
					Audio566895.this.showingTrackInfo = true;
					Audio566895.this.showDialog(2);
					Audio566895.this.differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
	 * drawable and uses the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = primaryIconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, persists it under
	 * "PLAYLIST_MODE" and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from the activity's.
			// When both fields refer to the same instance, the shuffle above already changed it
			// and it is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so getSavedShuffleMode sees the new value at once.
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Each repeat mode has a drawable and a tint: OFF uses the plain icon with the inactive tint,
	 * ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon with the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryIconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = primaryIconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter and the activity's playlist directly; the mode
	 * is persisted under "REPEAT_MODE" for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener; dismissing with back or a touch outside reaches
	 * cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * is on this playlist, so playback of another playlist shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the uri is empty.
	 */
	private boolean cachedFileExists(String uri) {
		// The cache service maps the uri to a local path, and only the file's presence is tested.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * lastBadHtml holds the last stream URL whose metadata read failed. A null URL never counts as
	 * different.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * On API 23 and later, writing system settings needs the user to allow it on a system screen.
	 * The screen is opened with request code 50, and onActivityResult picks up the stored request
	 * from there.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// Targets this app's own entry on the settings screen.
					intent.setData(Uri.parse("package:com.selvario.kou.samo_zaein"));
					Audio566895.this.startActivityForResult(intent, 50);
					return;
				}
				Audio566895.this.pendingRequestCode = -1;
				Audio566895.this.pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio566895.this.pendingRequestCode = -1;
				Audio566895.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the player service, keeping the track it is playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens. When the service has no playlist
		// yet, it simply receives the new one.
		if (playerService != null && newPlaylist != null) {
			Playlist current = playerService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// If the service's playlist still matches the activity's, no index work is needed.
				// If it is a different playlist altogether, the method returns and the service
				// keeps what it plays.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds where the playing track sits in the new list. The service's own index
					// is used if it still points at the playing item; otherwise the item is
					// searched by identity and then by uri. For example, a track at 3 that moved
					// to 5 in the reloaded list is found at 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so that the rows render the right play or
				// pause state.
				newPlaylist.playbackState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means none was supplied, and the toolbar theme's text colour is used; if that
	 * theme attribute is 0, primaryIconColor keeps its previous value.
	 */
	private void applyIconColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
				this.primaryIconColor = color;
			}
		} else {
			this.primaryIconColor = color;
		}
		// The inactive tint starts equal to the primary one and is softened only when a toolbar
		// theme exists to derive it from.
		inactiveIconColor = this.primaryIconColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme),
					this.primaryIconColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryIconColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryIconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
		// later retint them by mode.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.primaryIconColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast, and only a track that
	 * passes every check is sent to SetRingtoneService.
	 */
	private void setSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams have no file that could become a sound, so they are refused for
					// every type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone needs a phone radio; notification and alarm sounds are
					// allowed on devices without one.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's asset folder and the RingtoneManager type travel as
					// extras; the service's result comes back as a broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist's current index first, so the list reflects the choice even when playback
	 * cannot start. Playback starts only when the adapter has an item at that index and the
	 * service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoResume(false);
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setStatusText look the view up again.
			titleView = null;
			// The play intent is both started and, if needed, bound; the connection callback then
			// refreshes the UI, while an existing binding refreshes it here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and the callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState and the "no
	 * track" comparisons read the field, not the view.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes a playlist built without resource arrays, carrying the saved modes and the owner
	 * class, then asks the manager to expand the track resource arrays into it. The refresh
	 * progress stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.player.Audio566895.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio566895_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio566895/playlist_1006942_841869_566895";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio566895_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio566895_track_files);
		intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio566895_track_titles);
		intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio566895_track_descriptions);
		intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio566895_track_types);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio566895_playlist.json");
		// Asks for a save after expanding, so the EXPANDED handler, unlike the LOADED one, does
		// not call savePlaylist itself.
		intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later. It restores the
	 * scroll position saved by saveListState and then handles any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566895));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" lives in the per-activity preferences, apart from the shared mode file.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. A service paused on this same playlist keeps its paused track, yet
				// autoPlayTrack is still cleared.
				if (playerService.isStopped() || playerService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named file, so the modes are found by name rather than by activity; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.selvario.kou.samo_zaein.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With preferences available, the stored name or the default OFF is returned, and the playlist
	 * and service fallbacks apply only without a preferences object.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (playerService != null) {
				return playerService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with "PLAYLIST_MODE" and the default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (playerService != null) {
				return playerService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track; called on
	 * every pause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, which is stored as 0 so the restored scroll stays in
			// range.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service holds the same playlist; many handlers gate their
	 * UI changes on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for writing settings, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is taken as telephony being present; only an explicit
	 * PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With no refresh menu item yet, the request is remembered and replayed when
	 * onCreateOptionsMenu finds the item.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up afresh each time, since onStop drops it. When the service plays this
	 * playlist it syncs range, position, times and status; otherwise it resets everything to the
	 * "no track" state.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (playerService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (playerService.isTrackLoaded()) {
					this.seekBar.setMax(playerService.getDuration());
					// Existing status text is kept unless it is empty or "no track", so text
					// already set from broadcasts is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					String time;
					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = playerService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the one-second progress loop only while playing; progressUpdater
					// stops reposting when playback stops.
					if (playerService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the label
				// follows the thumb in both cases.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio566895.this.playerService != null) {
							if (Audio566895.this.isPlayingThisPlaylist()) {
								Audio566895.this.playerService.seekTo(progress);
							}
							Audio566895.this.setCurrentTime(Audio566895.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(playerService.isPlaying());
				return;
			}
			// Not this playlist, or no service: the controls are disabled and cleared, and the
			// rows are redrawn so that no row keeps a playing state.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist is handed over beforehand through
	 * setCurrentPlaylist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.player.Audio566895.PlaylistManager.action.SAVE", null, this,
				Audio566895_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio566895_playlist.json");
		Audio566895_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the view visible after stopping, so a stop during the hidden phase does not leave the
	 * time invisible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators follow the saved modes rather than the playlist's fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only with telephony, matching the check in setSound.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio566895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the settings screen opened by requestWriteSettings. If writing is now
	 * allowed, the stored request moves on to the storage permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to it.
				// Otherwise only the activity's playlist index moves and the rows redraw, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, based on the saved mode.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch (getSavedRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Every path with a valid item id returns true, except unknown inner groups, which go to
	 * super. An item id of -1 goes to super at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				groups: switch (groupId) {
					case 1:
						if (ringtoneMenuEnabled) {
							// Setting a sound takes two steps: permission to write system settings
							// first, then external storage in setSoundWithPermission.
							if (canWriteSettings()) {
								setSoundWithPermission(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					// The share intent is sent only when an item was found; the toasts cover the
					// missing playlist and the missing item.
					case 4:
						if (shareMenuEnabled) {
							Intent intent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String shareText = getShareText(audioItem);
									String text = shareText.length() == 0
											? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
											: shareText;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							// Downloads the track and plays it when done. The play intent carries
							// the index, playlist id, manager prefix, title and a pending load
							// intent, so that the service can reload this playlist on its own.
							case 11:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										// Each PendingIntent gets its own code from
										// IdGenerator.next. PendingIntents that differ only in
										// their extras would otherwise be treated as the same one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX",
												Audio566895_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", title);
										}
										// The load intent gets its own IdGenerator code too, for
										// the same reason as the play intent.
										Intent loadIntent = Audio566895_PlaylistManager.createLoadIntent(this,
												"Audio566895_playlist.json");
										playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (pendingPlayIntent != null) {
											// A bound cache service downloads directly; otherwise
											// AudioCacheService is started with a DOWNLOAD intent
											// carrying the pending play intent.
											if (cacheService != null) {
												cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
												// This break leaves only the inner switch, so the
												// code after it runs and returns true.
												break;
											}
											Intent downloadIntent = new Intent(
													"com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY_INTENT",
													pendingPlayIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Plain download without auto-play, with the same bound-or-intent
							// fallback as group 11.
							case 12:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.downloadFile(audioItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
												"com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							// Cancelling needs the bound cache service; without it the item falls
							// through to return true unhandled.
							case 13:
								if (this.playlist != null && cacheService != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										cacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								break groups;
							// Both groups just start the track at that position.
							case 14:
							case 15:
								playTrack(itemId);
								break;
							// Pause and stop act only on the service's current track of this
							// playlist; other rows are ignored.
							case 16:
								if (playerService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(playerService.getPlaylist())
										&& this.playlist.isCurrentIndex(itemId)) {
									playerService.startPosition = 0;
									playerService.setAutoResume(false);
									startService(new Intent(playerService.getPauseAction(), null, this,
											playerService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if (playerService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(playerService.getPlaylist())
										&& this.playlist.isCurrentIndex(itemId)) {
									playerService.startPosition = 0;
									playerService.setAutoResume(false);
									startService(new Intent(playerService.getStopAction(), null, this,
											playerService.getClass()));
									return true;
								}
								break groups;
							// Restart from the beginning. On the current track the service seeks
							// to 0 and the saved progress is cleared; on any other track only the
							// saved progress is cleared, which needs the cache service. The rows
							// redraw only if something changed.
							case 18:
								if (playerService != null && this.playlist != null) {
									boolean changed = false;
									if (this.playlist.isSamePlaylist(playerService.getPlaylist())
											&& this.playlist.isCurrentIndex(itemId)) {
										playerService.startPosition = 0;
										playerService.setAutoResume(false);
										playerService.seekTo(0);
										if (cacheService != null) {
											cacheService.setProgress(this.playlist.uriAt(itemId), 0);
										}
										changed = true;
									} else if (cacheService != null) {
										cacheService.setProgress(this.playlist.uriAt(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Deletes the cached file, through the bound service or with a DELETE
							// intent.
							case 19:
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										if (cacheService != null) {
											cacheService.deleteCache(audioItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent(
												"com.selvario.kou.samo_zaein.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						// Reached after the inner switch breaks, for groups 11, 14 and 15.
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Group 6 stores the item and opens the progress dialog; onPrepareDialog
					// starts the actual lookup.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up views and listeners, restores saved fields, then either requests the playlist from
	 * the manager or builds it directly from resources. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio566895_activity_title);
		// The music controls are inflated from a stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Assumes the layout has the recycler; refreshList and many handlers use recyclerView
		// without checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the info dialog was showing or a lookup was still
		// pending, so the playlist is then loaded with a max age of 0.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index from the launch intent; refreshList or the connection callback
			// plays it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is made and the
		// broadcast receiver picks up the result.
		if (!Audio566895_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio566895_track_types,
					R.array.Audio566895_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old (86400000 ms); a start
				// that brings back the track info dialog passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built straight from the four resource arrays, with
				// the saved modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio566895/playlist_1006942_841869_566895";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio566895_track_files,
						R.array.Audio566895_track_titles, R.array.Audio566895_track_descriptions,
						R.array.Audio566895_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start with the manager busy, the expandable and refresh flags are derived
			// from resources; on recreation they came from the bundle.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio566895_track_types,
						R.array.Audio566895_track_files);
			}
			if (Audio566895_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Initial tints from the theme; onToolbarSwatchReady reapplies them when a toolbar colour
		// arrives.
		applyIconColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a lookup.
	 * trackInfoView is kept for onPrepareDialog and for saving the scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the dialog by either route clears the flag, so it is not
						// restored after recreation.
						Audio566895.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio566895.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling aborts the lookup and removes the managed dialog, so it is
						// not restored later.
						if (Audio566895.this.currentTask != null) {
							Audio566895.this.currentTask.cancel(true);
							Audio566895.this.currentTask = null;
							Audio566895.this.pendingItem = null;
							Audio566895.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned as an action; refresh is kept only when needRefreshAction is set, and a
	 * pending progress request is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		playerService = null;
		// The blink timer reposts itself on the main thread until it is stopped.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handles the options menu; unhandled ids go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// With a loaded track, the share text comes from the service's now-playing text
				// (unless it is "no track") plus a shareable uri. Otherwise it comes from the
				// playlist's current item.
				if (playerService != null && playerService.isTrackLoaded()) {
					String trackTitle = playerService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getShareText(playlist.getCurrentItem());
				}
				// With nothing to share, the text names the app instead.
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items report false after applying the mode, so super also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the list position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is refilled on every showing. Each optional section, such as artist, album, year,
	 * server info and description, hides its heading, divider and text together when its value is
	 * empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the "no title" text rather than a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the dialog has been laid
							// out; scrolling earlier would have no content height to move within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio566895.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the item picked in the context menu. A stream's metadata is
			// read from its server, unless the same URL already failed before (lastBadHtml); in that
			// case the empty metadata is shown at once.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams use MetadataTask for server metadata; other items read their tags
				// through a TagsListener.
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						this.pendingItem = item;
						MetadataTask task = new MetadataTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 metadata) {
								// The empty result marks this URL as failed, so the next request for
								// it skips the network read.
								if (metadata == TrackInfo2.empty()) {
									Audio566895.this.lastBadHtml = item.uri;
								}
								Audio566895.this.showStreamInfo(item, metadata);
							}
						});
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A URL that failed before goes straight to the empty metadata result without
					// a network read.
					showStreamInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				// The tag callback swaps the progress dialog for the info dialog. An empty tag
				// title falls back to the item's title, and the description always comes from the
				// item.
				TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener() {
					@Override
					public void onTagsRead(String title, String artist, String album, String year) {
						Audio566895.this.currentTask = null;
						Audio566895.this.pendingItem = null;
						Audio566895.this.removeDialog(3);
						Audio566895.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						Audio566895.this.trackInfoArtist = artist;
						Audio566895.this.trackInfoAlbum = album;
						Audio566895.this.trackInfoYear = year;
						Audio566895.this.trackInfoShoutcast = "";
						Audio566895.this.trackInfoDescription = item.description;
						Audio566895.this.trackInfoScrollY = 0;
						Audio566895.this.showingTrackInfo = true;
						Audio566895.this.showDialog(2);
					}
				};
				if (item.isAsset()) {
					// A lookup restored before the playlist is loaded again waits for it; the
					// playlist receiver starts it then.
					if (playlist == null) {
						return;
					}
					AssetMetadataTask task = new AssetMetadataTask(listener);
					currentTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// Joins the playlist folder and the file name, for example "music" and
						// "a.mp3" give "music/a.mp3"; a null or empty folder uses the name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio566895.this.removeDialog(3);
									Audio566895.this.trackInfoTitle = item.title;
									Audio566895.this.trackInfoArtist = "";
									Audio566895.this.trackInfoAlbum = "";
									Audio566895.this.trackInfoYear = "";
									Audio566895.this.trackInfoShoutcast = "";
									Audio566895.this.trackInfoDescription = item.description;
									Audio566895.this.trackInfoScrollY = 0;
									Audio566895.this.showingTrackInfo = true;
									Audio566895.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Non-asset files have their tags read from the uri.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With nothing to look up, only the progress dialog is removed, posted to the main
			// thread.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio566895.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types used in setSoundWithPermission; any other code goes
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, as from an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed according to the
	 * manager's last status: expanded is expanded again, and saved is loaded with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio566895_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the refresh flags and the status text; onCreate reads them back
	 * under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service and registers three local receivers, each once, since the null
	 * checks skip those already present; onStop undoes both.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.player.Audio566895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the connection arrives, with no service, this shows the "no track" state.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters and drops the cached views that onStart looks up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio566895_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is called even while binding is only pending, so a connection that has not
		// arrived yet is cancelled too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 means no colour; otherwise the controls bar takes the toolbar's colour.
	 * The icon colour goes through applyIconColors, where -1 means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results: loaded, not loaded, saved, expanded and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new list only when
				// it has none or holds the same playlist as the old one.
				boolean updateService = true;
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// Modes are read before the swap, so the loaded playlist takes the saved modes
				// rather than the ones stored in the file.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loaded = Audio566895_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A track info lookup that waited for the playlist starts now.
					if (pendingItem != null && currentTask == null) {
						showDialog(3);
					}
					updateModeIndicators();
					// The loaded playlist is saved straight back under the same file name.
					savePlaylist();
					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (playerService != null && isPlayingThisPlaylist()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No usable saved playlist: it is rebuilt from the resources.
			if ("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same flow as PLAYLIST_LOADED, but without saving, since the expand request already
			// asked for a save, and it ends the refresh progress.
			if ("com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist expanded = Audio566895_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A track info lookup that waited for the playlist starts now.
					if (pendingItem != null && currentTask == null) {
						showDialog(3);
					}
					updateModeIndicators();
					if (updateService) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR_EXPANDING has a visible effect here, which is to end the refresh
			// progress.
			if (!"com.example.player.Audio566895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.player.Audio566895.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, ignoring them unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
				intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the pause button shows and progress resets, ready for the
					// new track.
					case Preparing:
						if (playerService != null) {
							setStatusText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the bar, shows play and blanks the status unless it already
					// reads "no track".
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so each row's play indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The broadcast position is in milliseconds, like getPosition, so it feeds the bar and
			// label directly.
			if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				return;
			}
			// An empty text becomes "no track". A stopped service blanks any other text unless the
			// status already reads "no track".
			if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// Only ERROR changes the display, and only when the broadcast carries a message.
			if (!"com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the cached files and the player's state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist, cache service and
		 * player service through it.
		 */
		Audio566895 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next run.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked before each item, so cancel(true) from onStop ends
					// the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag survives only with caching on and the file
								// present; otherwise it is cleared.
								if (cacheItem.downloaded) {
									if (!(keepCache && activity.cachedFileExists(cacheItem.uri))) {
										activity.cacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is repaired: the flag is
									// set if the file exists, or the state is reset to NONE.
									// changed is set in both cases.
									if (keepCache && activity.cachedFileExists(cacheItem.uri)) {
										activity.cacheService.setDownloadedFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-stream items start
								// downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING state left on anything but the
									// service's current track becomes STOPPED.
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current track's state
									// untouched.
									if (!activity.playerService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file consistency rules run; no playback
					// states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (keepCache && activity.cachedFileExists(cacheItem.uri)) {
										continue;
									}
									activity.cacheService.setDownloadedFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCache && activity.cachedFileExists(cacheItem.uri)) {
										activity.cacheService.setDownloadedFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
