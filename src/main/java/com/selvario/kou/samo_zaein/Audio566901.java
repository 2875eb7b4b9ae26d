package com.selvario.kou.samo_zaein;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Serves three roles: it is the click listener for the control buttons, the row click listener for
 * the PlaylistAdapter, and the builder of each row's context menu. The playlist field and
 * audioService are the shared state almost every method consults; either may be null at any
 * moment, so most methods test both before acting.
 */
public class Audio566901 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * One static checker shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Background colour of the controls bar, stored when the toolbar swatch arrives with a colour
	 * other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. Several
	 * branches compare it to the no_track string to decide whether the title may be overwritten or
	 * cleared, and it is saved and restored under "StatusText".
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Visibility the next blink tick applies; since it starts false, the first tick after start
	 * hides the current-time label and the second shows it again.
	 */
	private boolean blinkOn = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one on screen rather than adding another.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * True from the moment bindService is called until onStop; it keeps onStart from binding a
	 * second time while the connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set only by playerConnection callbacks. onStop unbinds when either this or serviceBinding is
	 * true, so an unbind happens even if the connection was lost in between.
	 */
	private boolean serviceBound = false;
	/**
	 * Tint for active controls and text; applyThemeColors replaces this default with the toolbar
	 * text colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint for inactive shuffle and repeat icons; applyThemeColors derives it from primaryColor.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * These flags gate which context menu entries are added and whether their selection does
	 * anything, and shareActionEnabled decides if the toolbar share item stays in the options
	 * menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set when a start at track 0 is wanted; consumed, and cleared, by whichever of
	 * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and the service.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning no request.
	 * It takes priority over autoPlayPending and is reset to -1 once handled, so a later reconnect
	 * does not start it again.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; the metadata
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The toolbar refresh item, whose expanded action view acts as the progress indicator; null
	 * until the options menu is created, or when needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that progress should show but the menu item did not exist yet; onCreateOptionsMenu
	 * checks it and expands the item once it is found.
	 */
	private boolean progressActionPending;
	/**
	 * Whether the track list is built by the playlist manager service; onRestart and onStop act on
	 * playlists only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Blinks the current-time label, not the title, while playback is paused, flipping its
	 * visibility on each tick. stopBlink makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view is found lazily by setCurrentTime, so ticks before that happen do nothing
			// and leave blinkOn unchanged.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Context menu group ids. onCreateItemContextMenu uses one as the item's group and the row
	 * index as its item id, so onContextItemSelected reads the action from getGroupId and the
	 * track from getItemId.
	 */
	private static final int ITEM_ID_TRACK_INFO = 6;
	private static final int ITEM_ID_RINGTONE = 1;
	private static final int ITEM_ID_NOTIFICATION_SOUND = 2;
	private static final int ITEM_ID_ALARM_SOUND = 3;
	private static final int ITEM_ID_SHARE = 4;
	private static final int ITEM_ID_CACHE_START_PLAYING = 11;
	private static final int ITEM_ID_CACHE_START_DOWNLOADING = 12;
	private static final int ITEM_ID_CACHE_STOP_DOWNLOADING = 13;
	private static final int ITEM_ID_CACHE_DELETE_CACHE = 19;
	private static final int ITEM_ID_PLAY = 14;
	private static final int ITEM_ID_PAUSE = 16;
	private static final int ITEM_ID_STOP = 17;
	private static final int ITEM_ID_RESET = 18;

	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission prompt. They also serve as pendingRequestType
	 * values, and setRingtoneWithPermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * flow when it sees it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * File the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio566901_playlist.json";
	/**
	 * 86400000 ms is 24 hours; it is the maximum age passed to loadPlaylist on a plain start or
	 * restart.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * -1 means not yet known; onCreate fills it from AppInfo, and the share text passes it to
	 * AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Ringtone type and track index waiting on a permission answer; -1 in both means nothing is
	 * waiting. Every cancel path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * URI of the last live stream whose Shoutcast lookup gave TrackInfo2.empty(). isNewUrl rejects
	 * that URI, so the next request for it shows the dialog without a network lookup. It is saved
	 * and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the track info dialog is open; set by showTrackInfo and cleared by the dialog's OK
	 * and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The text fields below mirror what the track info dialog shows, so the dialog can be rebuilt
	 * from saved state after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheRefresher cacheRefresher;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Display rotation recorded at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh indicator for
	 * expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service only takes the new playlist if it has none or already plays ours:
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The stored repeat and shuffle modes are read first and copied onto the incoming
				// list, so the user's choice overrides whatever the loaded file carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A static hand-off held by the manager; when it is null, nothing on screen
				// changes.
				Playlist currentPlaylist = Audio566901_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is repointed, so rows drawn next
					// already see the service's current index and state.
					syncServicePlaylist(playlist);
					// This may also start a pending auto-play, because both the playlist and
					// possibly the service are available now.
					refreshPlaylistAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (pendingTrackInfoItem != null && metadataTask == null) {
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the adopted list back through the manager, which also makes it the
					// manager's current playlist again.
					savePlaylist();
					// When updateService is true, audioService is known to be non-null, since a
					// null service makes the computed value false.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Re-evaluates the seek bar and buttons, which may have been disabled while
					// the service held another list.
					refreshPlayerUi();
					// refreshPlayerUi does not start blinking, so a service already paused on this
					// list gets its blink here.
					if (audioService != null && isPlaylistCurrent()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist:
				expandPlaylist();
			}
			else if ("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service only takes the new playlist if it has none or already plays ours:
				boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// Same adoption as for PLAYLIST_LOADED, but without savePlaylist or
				// refreshPlayerUi: expandPlaylist asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio566901_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (pendingTrackInfoItem != null && metadataTask == null) {
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist arrived, so the progress shown by expandPlaylist
				// always stops on this broadcast.
				hideRefreshAction();
			}
			else if ("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra carries a PlaylistStatus name; valueOf throws IllegalArgumentException
				// for a name outside the enum.
				String statusString = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					// Only an expansion failure has a visible effect, ending the refresh progress.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Listens for SetRingtoneService's success and error broadcasts; both are registered in
	 * onStart and handled without any change to this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playback broadcasts from AudioService to the controls, title and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This also returns while the service is unbound, since isPlaylistCurrent needs a
			// non-null service.
			if (!isPlaylistCurrent()) {
				// Don't honor broadcasts for an activity with a different playlist:
				return;
			}
			if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState name; valueOf throws on a missing or
				// unknown value.
				String stateString = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
				intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// A new track is loading: the pause button shows at once and position resets to
				// zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// Shows the play button and starts blinking the current time until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					// seekBar is cleared in onStop, so it may need to be found again here.
					if (seekBar == null) {
						seekBar = Audio566901.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// After a stop the title is cleared unless it already shows the no_track
					// message.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every row is redrawn so each reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// refreshPlayerUi sets from getDuration.
					int position = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text falls back to no_track. A real text is blanked if the
				// service is stopped and the title shows something other than no_track.
				String nowPlayingText = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					// Clear the text when the service is idle:
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action)) {
				// The service's error text replaces the title until the next title update.
				String errorMessage = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * On connect it keeps the cache service, points it at "audio_cache.dat" and merges this
	 * screen's CACHE_FILENAME into it. cachedFileExists, CacheSyncTask and the cache menu actions
	 * all depend on audioCacheService being set here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceReference holds the
			// AudioCacheService.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache(CACHE_FILENAME);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The refresher is dropped with the connection.
			cacheRefresher = null;
		}
	};

	/**
	 * Gets the AudioService on binding, reconciles the service's playlist with the activity's,
	 * then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference's get() may give null, which is why the code below tests audioService
			// before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed from the service's state before playlists are compared.
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlaylistCurrent()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Replace audioService's playlist's items with the ones that are in our activity:
			if (playlist != null && audioService != null) {
				// An absent or empty service list takes the activity's list; a service holding a
				// different list keeps it, which leaves isPlaylistCurrent false.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// If there isn't already a playlist, set the one from the activity:
					audioService.setPlaylist(playlist);
					// These settings also apply in the isSamePlaylist branch that follows.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					// Point the adapter to the service's items:
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					// When the service already holds this playlist, the activity adopts the
					// service's instance, so its current index and playback state come from the
					// service and the adapter draws from the same object.
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// An explicit track index wins over autoPlayPending; both are cleared so a later
				// rebind does not play again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are set after the playlist may have been replaced.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left as it was, so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Moves the seek bar and time label once per second; it reposts itself only while the service
	 * reports playing, so it stops after a pause or stop and refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// -1 means the service has no position; the label then reads "0:00".
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormat.format(playPosition));
					}
					else {
						seekBar.setProgress(playPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds a share line as title plus any album, artist and year in parentheses, then a
	 * shareable URI. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
	 * 1999)". With no title, the URI alone is used; with neither, an empty string. The result is
	 * always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlayingText = "";
		if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)) {
			final String album = currentItem.album;
			final String artist = currentItem.artist;
			final String year = currentItem.year;
			final boolean hasAlbum = ((album != null) && (album.length() > 0));
			final boolean hasArtist = ((artist != null) && (artist.length() > 0));
			final boolean hasYear = ((year != null) && (year.length() > 0));
			nowPlayingText = currentItem.title;
			if (hasAlbum || hasArtist || hasYear) {
				nowPlayingText += " (";
				if (hasAlbum) {
					nowPlayingText += album;
					if (hasArtist) {
						nowPlayingText += ", " + artist;
					}
					if (hasYear) {
						nowPlayingText += ", " + year;
					}
				}
				else {
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
				}
				nowPlayingText += ")";
			}
			// The URI is appended after a space only for items that report a shareable URL.
			if (currentItem.hasShareableUrl()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += currentItem.uri;
			}
		}
		else if ((currentItem != null) && (currentItem.uri != null) && (currentItem.uri.length() > 0)) {
			nowPlayingText = currentItem.uri;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the text even when no title view exists yet, and caches the view once found; onStop
	 * and playTrack clear the cached view so it is found again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = Audio566901.this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Finds the label once and caches it; the blinker uses the same field.
	 */
	private void setCurrentTime(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = Audio566901.this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTime, for the total-time label.
	 */
	private void setTotalTime(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = Audio566901.this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. lastBadHtml itself is not
	 * updated here.
	 */
	private boolean isNewUrl(String url) {
		// Example: with lastBadHtml set to URI "u", isNewUrl("u") is false and isNewUrl("v") is
		// true; a null URL is always false.
		if ((url != null) && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void stopBlink() {
		// The timer stops only once the label has been found; while the label is null its ticks do
		// nothing.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only while the bound service holds a list that isSamePlaylist with the activity's;
	 * controls, seeking and broadcasts are gated on it.
	 */
	private boolean isPlaylistCurrent() {
		return (audioService != null) && ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The file path comes from the cache service for the given URI; without the service, or for a
	 * null or empty URI, the answer is false.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Exactly one of play and pause is visible once both are found; pause shows only when playing
	 * and the service's list is this screen's.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlaylistCurrent();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)  {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-finds the seek bar and sets the controls to one of three states: service playing this
	 * list with a track loaded, this list with no track loaded, or another list or no service,
	 * which resets everything to "no track".
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The maximum is the track duration in the same units as getPosition and
					// seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached yet,
					// or the current text is null or no_track, so a title or error set by a
					// broadcast stays.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int playPosition = audioService.getPosition();
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormat.format(playPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// -1 means an unknown duration, shown as "0:00".
					int totalTime = audioService.getDuration();
					setTotalTime((totalTime != -1) ? TimeFormat.format(totalTime) : "0:00");
					// Starts the once-per-second updater.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each refresh. A user drag seeks the service only
				// while this list is current, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Merged into the cache service's data when cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Audio566901_cache.dat";
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * In the background, reconciles each playlist item's cache entry with whether its file still
	 * exists and with what the service is playing, and returns whether anything changed.
	 * activityInstance must be assigned before execute, since doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio566901 activityInstance;
		@Override
		protected void onCancelled() {
		}
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activityInstance.playlist != null && activityInstance.audioCacheService != null) {
				// Both settings are read once per run, so a change during the run takes effect on
				// the next one.
				final boolean autoKeepFiles = CacheSettings.isCacheEnabled();
				final boolean autoDownloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if (activityInstance.audioService != null) {
					boolean currentIsPlaylist = activityInstance.playlist.isSamePlaylist(activityInstance.audioService.getPlaylist());
					// When the service holds a different list, AudioItem.empty() is compared
					// instead, and the currentIsPlaylist checks below keep any track from being
					// marked as playing.
					AudioItem currentItem = currentIsPlaylist ? activityInstance.audioService.getCurrentItem() : AudioItem.empty();
					int size = activityInstance.playlist.size();
					// The loop checks isCancelled on each pass, so cancel(true) in onStop ends it
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activityInstance.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameTrack = item.matches(currentItem);
							if (activityInstance.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activityInstance.audioCacheService.getItem(uri);
								// A downloaded flag survives only when caching is enabled and the
								// file is still present; otherwise it is cleared.
								if (cacheItem.downloaded) {
									if (!(autoKeepFiles && activityInstance.cachedFileExists(cacheItem.uri))) {
										activityInstance.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// State is DOWNLOADED but the flag is unset: a present file
									// sets the flag, and a missing one resets the state to NONE.
									if (autoKeepFiles && activityInstance.cachedFileExists(cacheItem.uri)) {
										activityInstance.audioCacheService.setDownloadedFlag(uri, true);
									}
									else {
										activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// This reads the state captured before the writes above.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries start downloading unless
								// the item is not cacheable or is a live stream.
								if (autoDownloadQueuedFiles && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && (!item.type.isLiveStream())) {
										activityInstance.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!currentIsPlaylist || !isSameTrack)) {
									// Example: an entry left PLAYING from an earlier session,
									// while the service plays another track, becomes STOPPED.
									activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets its live state whether or not it
							// had a cache entry: STREAMING or PLAYING while playing, PAUSED while
							// paused.
							if (currentIsPlaylist && isSameTrack) {
								if (activityInstance.audioService.isPlaying()) {
									if (activityInstance.audioService.isStreaming()) {
										activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activityInstance.audioService.isPaused()) {
									activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service, only the downloaded flag and the DOWNLOADED state are
					// reconciled; playback states stay as they are.
					int size = activityInstance.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activityInstance.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activityInstance.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activityInstance.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (autoKeepFiles && activityInstance.cachedFileExists(cacheItem.uri)) {
										// A kept file needs no change, so changed stays as it was
										// for this item.
										continue;
									}
									activityInstance.audioCacheService.setDownloadedFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autoKeepFiles && activityInstance.cachedFileExists(cacheItem.uri)) {
										activityInstance.audioCacheService.setDownloadedFlag(uri, true);
									}
									else {
										activityInstance.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		@Override
		protected void onPostExecute(Object result) {
			Boolean changedObject = (Boolean)result;
			// A cancelled run, or one that changed nothing, skips the redraw.
			if (!isCancelled() && changedObject) {
				if (activityInstance.recyclerView != null) {
					RecyclerView.Adapter adapter = activityInstance.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Track whose info the next DIALOG_GETTING_TRACK_INFO preparation will fetch; saved under
	 * "GettingTrackInfo" so a lookup survives recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, held so the progress dialog's cancel and onDestroy can stop it;
	 * showTrackInfo clears it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Fills the fields read by onPrepareDialog. Artist, album and year are a file's tags; a null
	 * one keeps its section hidden. The Shoutcast section stays empty unless real info arrived.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info, String artist, String album, String year) {
		String shoutcastText;
		// The comparison is by reference, so the no-info case is detected only when
		// TrackInfo2.empty() returns one shared instance.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio X" with song title "Track Y" gives "Radio X", a blank
			// line, then "Track Y"; an empty song title keeps only "Radio X".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler, which removes
	 * the progress dialog, fills the fields, resets scroll to the top and opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final String artist, final String album, final String year) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info, artist, album, year);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. If the service
	 * holds no list it simply takes the new one. If its list isn't the same playlist as the new
	 * one, the service is left alone. Otherwise the playing track's index is looked up in the new
	 * list and set as current, and the service's playback state is copied in.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Reset the playlist's static state:
				Playlist.ensureInitialized();
				// Compares against the playlist field; the receivers assign the new list to that
				// field before calling, so it is the same object as newPlaylist there.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its slot still holds the playing item;
					// otherwise the playing item is searched for in the new list by item, then by
					// URI.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range for the new list, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copied from the service so rows and savePlaylistPosition see the real state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached for a missing service list as well as a matched one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, reshuffling each for
	 * SHUFFLE, persists it with a synchronous commit, updates the icon and shows the toast when
	 * text is given. Menu selections pass null, so only the shuffle button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't reshuffle the service's list if it already holds our items:
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * For SHUFFLE only the tint changes to primaryColor and the current drawable stays; other
	 * modes reset the shuffle drawable and use secondaryColor.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Picks the repeat drawable per mode: primaryColor for ALL_TRACKS and ONE_TRACK,
	 * secondaryColor for OFF.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next call sets a new filter, so the icon ends up tinted with primaryColor.
				repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the mode goes to the service through setRepeatMode rather than onto its
	 * playlist object, then to the activity's list, the icon and the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio566901.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means take the toolbar theme's text colour; when the theme has no
	 * toolbar_theme attribute, primaryColor keeps its previous value. secondaryColor becomes the
	 * theme's inactive shade of primaryColor, or primaryColor itself without a theme. Play, pause,
	 * prev, next, title and times use the primary colour; shuffle and repeat use the secondary
	 * one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), primaryColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Saves the pending lookup, the bad-URL memory, the dialog's visibility, scroll and text, the
	 * refresh flags and the title, which onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog view, so the restored dialog reopens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices, such as a row with no position, are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the index current in the activity's list, hands that list to the service and sends its
	 * play action with TRACK_INDEX. Without a bound service, or when the adapter gives no item for
	 * the index, only the activity's current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio566901.this, audioService.getClass());
				intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitle find the view again.
				titleView = null;
				// After a disconnect the service is bound again with the play intent; otherwise
				// the controls refresh at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Adds the track info entry only for an item that exists, and the ringtone entry only on
	 * devices with a phone radio. Each entry carries its action as group id and the row index as
	 * item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasCellularRadio()) {
					menu.add(ITEM_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(ITEM_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ITEM_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(ITEM_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row index; -1 marks entries that did not come from
		// onCreateItemContextMenu.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case ITEM_ID_RINGTONE:
			// Each ringtone-type action first needs the write-settings permission, then
			// setRingtoneWithPermission checks storage access.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
				}
			}
			return true;
		case ITEM_ID_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
				}
			}
			return true;
		case ITEM_ID_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
				}
			}
			return true;
		case ITEM_ID_SHARE:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				AudioItem shareItem = null;
				if (playlist != null) {
					shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String nowPlayingText = buildNowPlayingText(shareItem);
						// Falls back to a line with the app name when the built text is empty.
						String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(Audio566901.this, accentColor)) : nowPlayingText;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
					}
					else {
						Toast.makeText(Audio566901.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio566901.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		case ITEM_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(index);
				if (trackInfoItem != null) {
					trackInfoItem.type.isLiveStream();
					// Only stores the item; showDialog runs onPrepareDialog, which starts the
					// lookup.
					pendingTrackInfoItem = trackInfoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case ITEM_ID_CACHE_START_DOWNLOADING:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				// Cacheable, non-live items are downloaded through the bound cache service, or by
				// an intent to that service when it is not bound.
				if (cacheItem != null && cacheItem.isCacheable() && (!cacheItem.type.isLiveStream())) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(cacheItem.uri);
					}
					else {
						Intent cacheServiceIntent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", cacheItem.uri);
						cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", false);
						startService(cacheServiceIntent);
					}
				}
			}
			return true;
		case ITEM_ID_CACHE_STOP_DOWNLOADING:
			// Cancelling needs the bound cache service.
			if (playlist != null && audioCacheService != null) {
				final AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null) {
					audioCacheService.cancelDownload(cacheItem.uri);
				}
			}
			return true;
		case ITEM_ID_CACHE_START_PLAYING:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null && cacheItem.isCacheable() && (!cacheItem.type.isLiveStream())) {
					// A fresh request code keeps this PendingIntent from being merged with an
					// earlier one for an equal intent.
					final int pendingId = IdGenerator.next();
					final String trackTitle = cacheItem.title;
					// Builds the play request that runs once the download finishes: the track
					// index, the playlist id and manager prefix, the title if any, and a
					// PendingIntent that reloads PLAYLIST_FILENAME, so the service can rebuild the
					// list after it starts.
					Intent playTrackIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY", null, Audio566901.this, AudioService.class);
					playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", index);
					playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						// The playlist is passed by its ID:
						playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", playlist.id);
					}
					playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX", Audio566901_PlaylistManager.getActionPrefix());
					if ((trackTitle != null) && !trackTitle.isEmpty()) {
						playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Audio566901_PlaylistManager.createLoadIntent(Audio566901.this, PLAYLIST_FILENAME);
					playTrackIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(Audio566901.this, pendingId, playTrackIntent, 0);
					if (pendingPlayIntent != null) {
						// The play intent goes along with the download, directly or as the
						// AUTOPLAY_INTENT extra.
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri, false, true, pendingPlayIntent);
						}
						else {
							Intent cacheServiceIntent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", cacheItem.uri);
							cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", true);
							cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(cacheServiceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(Audio566901.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case ITEM_ID_CACHE_DELETE_CACHE:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem != null) {
					// Deletion goes through the bound cache service, or by a DELETE intent to it.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(cacheItem.uri);
					}
					else {
						Intent cacheServiceIntent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", cacheItem.uri);
						startService(cacheServiceIntent);
					}
				}
			}
			return true;
		case ITEM_ID_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only on the row that is current in this list while the
				// service holds it.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio566901.this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case ITEM_ID_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio566901.this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case ITEM_ID_RESET:
			if (audioService != null && playlist != null) {
				boolean wasReset = false;
				// For the current track the service seeks to 0 and the stored cache progress is
				// reset; for any other row only the cache progress is reset, which needs the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(index), 0);
					}
					wasReset = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.uriAt(index), 0);
					wasReset = true;
				}
				// Rows are redrawn only when something was reset.
				if (wasReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case ITEM_ID_PLAY:
		// Group 15 is handled the same as ITEM_ID_PLAY.
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and for the ringtone type a phone radio. Any failure shows a toast and stops;
	 * otherwise SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem ringtoneItem = null;
			if (playlist != null) {
				ringtoneItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText(Audio566901.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasCellularRadio()) {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio566901.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent serviceIntent = new Intent(Audio566901.this, SetRingtoneService.class);
					serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else {
					Toast.makeText(Audio566901.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio566901.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio566901.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending type and index are stored first so the permission callbacks know which action
	 * and track to finish. Without storage permission it shows a rationale dialog or requests the
	 * permission with type as request code, and onRequestPermissionsResult completes the action.
	 * With permission it runs at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int type, final int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio566901.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio566901.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio566901.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
						);
			}
			else {
				ActivityCompat.requestPermissions(Audio566901.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		switch (type) {
		case PERMISSION_REQUEST_NOTIFICATION:
			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM:
			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		case PERMISSION_REQUEST_RINGTONE:
			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		default:
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing by
	 * back goes to onCancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(Audio566901.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Opens the system write-settings screen for this package after confirmation; onActivityResult
	 * picks up the stored type and index when it returns.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selvario.kou.samo_zaein"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
				);
	}

	/**
	 * Before Android M the permission is not checked at run time, so the answer there is always
	 * true.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			success = Settings.System.canWrite(this);
		}
		return success;
	}

	/**
	 * A missing TelephonyManager counts as having a radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, so per-showing content
	 * is set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// When no task is running, for example while an asset lookup waits for the
					// playlist, cancel only dismisses the dialog and pendingTrackInfoItem stays
					// set.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the dialog always reflects the current field values.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section's heading, divider and text are shown only when its field is non-empty,
			// and hidden otherwise.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
						// Restore the saved scroll position:
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
			break;
		// Picks how to fetch the metadata of pendingTrackInfoItem, which must be set before
		// showDialog. Live streams use the Shoutcast task only for a URL whose lookup has not
		// failed; that URL shows the dialog with TrackInfo2.empty(). Assets are read through the asset
		// manager, and everything else through the stream task.
		case DIALOG_GETTING_TRACK_INFO:
			// Runs each time the progress dialog is shown, including after recreation when
			// pendingTrackInfoItem was restored.
			final AudioItem trackInfoItem = pendingTrackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					if (isNewUrl(trackInfoItem.uri)) {
						pendingTrackInfoItem = trackInfoItem;
						MetadataTask shoutcastTask = new MetadataTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								// A failed lookup is remembered, so the next request for this
								// URL skips the network.
								if (info == TrackInfo2.empty()) {
									lastBadHtml = trackInfoItem.uri;
								}
								showTrackInfo(trackInfoItem, info, null, null, null);
							}
						});
						// Stored so cancelling the progress dialog can stop the request.
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackInfoItem.uri});
						break;
					}
					// Show the last track info:
					showTrackInfo(trackInfoItem, TrackInfo2.empty(), null, null, null);
					// A URL whose lookup failed before skips the network and shows the dialog with
					// only title and description.
					break;
				}
				// Assets and remote files share one tags listener.
				pendingTrackInfoItem = trackInfoItem;
				TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener() {
					@Override
					public void onTagsRead(String title, String artist, String album, String year) {
						// For assets and remote files, the file's tags fill artist, album and
						// year; a file without tags still shows its title and description.
						showTrackInfo(trackInfoItem, TrackInfo2.empty(), artist, album, year);
					}
				};
				if (trackInfoItem.isAsset()) {
					// A lookup restored before the playlist is loaded again waits for it; the
					// playlist receiver starts it then.
					if (playlist == null) {
						break;
					}
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try {
						String filename = trackInfoItem.uri;
						String folderName = playlist.folder;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI alone.
						String filenameWithPath = ((folderName != null) && !("".equals(folderName)) ? folderName + "/" + filename : filename);
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filenameWithPath)});
						break;
					} catch (IOException exception) {
						// The asset could not be opened: the lookup state is cleared and the
						// progress dialog removed, and no info dialog opens.
						exception.printStackTrace();
						metadataTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						break;
					}
				}
				// Every item that is neither a live stream nor an asset is read from its URI by
				// the stream task.
				StreamMetadataTask streamTask = new StreamMetadataTask(listener);
				metadataTask = streamTask;
				streamTask.execute(new String[]{trackInfoItem.uri});
			}
			else {
				// With no item, only the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Saves the list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Holds the shuffle and repeat modes in one fixed file name; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.selvario.kou.samo_zaein.AudioActivity", Context.MODE_PRIVATE);
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Stored values win; SEQUENTIAL is the default when none is stored. valueOf throws if the
	 * stored text isn't a ShuffleMode name. The playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			String storedModeValue = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(storedModeValue);
		}
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same lookup for repeat, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			String storedModeValue = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(storedModeValue);
		}
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio566901_activity_title);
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

	/**
	 * Delegates to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Checks the radio item that matches the stored shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu = (shuffleModeMenuItem != null) ? shuffleModeMenuItem.getSubMenu() : null;
		if (submenu != null) {
			shuffleMode = getShuffleMode();
			int modeMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem modeMenuItem = submenu.findItem(modeMenuItemId);
			if (modeMenuItem != null) {
				modeMenuItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		submenu = (repeatModeMenuItem != null) ? repeatModeMenuItem.getSubMenu() : null;
		if (submenu != null) {
			repeatMode = getRepeatMode();
			int modeMenuItemId;
			switch (repeatMode) {
			case ONE_TRACK:
				modeMenuItemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				modeMenuItemId = R.id.repeat_mode_all;
				break;
			case OFF:
				default:
				modeMenuItemId = R.id.repeat_mode_off;
				break;
			}
			MenuItem modeMenuItem = submenu.findItem(modeMenuItemId);
			if (modeMenuItem != null) {
				modeMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the share item as an always-shown action with its icon, or removes it. The refresh
	 * item is kept only when needRefreshAction is set, and a pending progress request is applied
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActionPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for handled items; all others, including both shuffle items, also go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio566901.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio566901.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				// Repeat items are handled only when a playlist exists; otherwise the superclass
				// gets them.
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on:
			// handled is set false after the change, so the superclass also receives these items.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.share:
			String nowPlayingText = "";
			AudioItem currentItem = null;
			// Prefers the service's now-playing text and its current item's shareable URI;
			// otherwise it uses the activity's current item when one is set.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}
			else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
				currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			String shareText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(Audio566901.this, accentColor)) : nowPlayingText;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(shareIntent);
			break;
		default:
			handled = false;
			break;
		}
		// If we didn't handle it, let the superclass handle it:
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Builds the controls and list, restores saved dialog and title state, reads the auto-play
	 * request, then either starts a playlist load, builds the list from resources, or waits for a
	 * load already running in the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio566901_activity_title);

		// Inflate the music controls into their stub:
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		// The layout must contain R.id.recycler; the calls below dereference it without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		Intent intent;
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(Audio566901.this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress counts as track info pending, which changes the
			// playlist load below.
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list.
		if (!Audio566901_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio566901_track_types, R.array.Audio566901_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed instead of 24 hours when a track info dialog is showing
				// or pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio566901/playlist_1006942_841869_566901";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio566901_track_files, R.array.Audio566901_track_titles, R.array.Audio566901_track_descriptions, R.array.Audio566901_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start the expandable flags are computed; after recreation they were
			// restored from saved state.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio566901_track_types, R.array.Audio566901_track_files);
			}
			if (Audio566901_PlaylistManager.isExpanding(this)) {
				// The spinner shows when an expansion is already running, or waits until the menu
				// exists.
				showRefreshAction();
			}
		}
		// Adjust volume keys to audio only:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad:
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup so its callback cannot show a dialog for a finished activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The blink timer reposts itself on the main thread until it is stopped.
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A background of -1 leaves the controls bar colour unchanged; the text colour always reaches
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * If the menu isn't built yet, the request is kept in progressActionPending and applied by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActionPending = false;
		}
		else {
			progressActionPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no item, so a later menu creation won't show
	 * progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActionPending = false;
	}

	/**
	 * Binds the service once, registers the three receivers only if not already registered, then
	 * refreshes the controls. Receivers and the binding are released in onStop, so updates arrive
	 * only while started.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read again here, so a preference change made elsewhere applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(Audio566901.this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, Audio566901.this, AudioService.class);
			startIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
			audioServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's saved status picks the next step: an expanded list is
		// expanded again, a saved one is reloaded under the 24-hour limit.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio566901_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis; the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.action.LOAD", null, this, Audio566901_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the manager's current playlist to one built from the path and the stored modes, sends
	 * the resource array ids for the manager to expand, and asks it to save afterwards.
	 * PLAYLIST_EXPANDED or an ERROR broadcast ends the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566901_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio566901/playlist_1006942_841869_566901";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio566901_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566901_track_files);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566901_track_titles);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566901_track_descriptions);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566901_track_types);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The manager saves whatever list is its current playlist, so the activity's list is installed
	 * there before the request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566901.PlaylistManager.action.SAVE", null, this, Audio566901_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio566901_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and repoints it afterwards, restores the saved scroll
	 * position, then runs a pending auto-play once both playlist and service exist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio566901);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scroll = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scroll);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistAlreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or when it is paused
				// on a different playlist. A pause on this same list is left alone. The request is
				// dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadySet)) {
					// Example: service stopped with "AutoPlayTrack" 3 plays track 3; service
					// paused on this same list plays nothing and drops the request.
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// Same rule as above, starting from track 0.
				boolean playlistAlreadySet = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadySet)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the list's playback state name and
	 * current index.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service, unregisters the receivers and drops cached views so they
	 * are found again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio566901_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null; // Null this to re-establish it upon receiving an item title update
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the stored request,
	 * which then checks storage permission; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					// This permission was actually requested:
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone type stored by setRingtoneWithPermission, and
	 * pendingTrackIndex still holds the row because that method returned before clearing it. The
	 * pending values are cleared after every answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] grantResultsArray) {
		switch (requestCode) {
		case PERMISSION_REQUEST_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
				// An empty result array means the request was cancelled, which counts as a
				// refusal.
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResultsArray.length > 0 && grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissionsArray, grantResultsArray);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play starts the list's current index, or 0 with no list. Prev
	 * and next go through the service when it holds this list, and otherwise only move the
	 * activity's list cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play sends the activity's list to the service first, so a service holding another
			// list switches to this one.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio566901.this, audioService.getClass());
				intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			// Pause and stop go to whatever the service is playing, even another list.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio566901.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio566901.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio566901.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Without the service on this list, only the highlighted row changes; nothing
				// plays.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio566901.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio566901.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio566901.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shown mode comes from preferences, so the toggle works even without a playlist.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next repeat mode and shows a toast naming it.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
