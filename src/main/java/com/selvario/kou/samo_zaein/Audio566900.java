/*
 * Shows a playlist of audio tracks and drives a bound audio service through intents, mirroring its
 * broadcasts in the buttons, seek bar, time labels and title. The playlist comes from resource
 * arrays or from a playlist manager service, whose loaded and expanded broadcasts install it and
 * pass it to the player. Receivers and the player binding are set up in onStart and released in
 * onStop. Per-track context entries set system sounds after permission steps, share text, drive
 * the cache or fetch track info into managed dialogs. Shuffle and repeat modes persist in shared
 * preferences.
 */
package com.selvario.kou.samo_zaein;

import android.Manifest;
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
 * Acts as the click listener of the control buttons and as the row-click and context-menu hook of
 * PlaylistAdapter, so row taps and row menus all come back to methods of this activity.
 */
public class Audio566900 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean enabled = true;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;

	/**
	 * -1 marks the accent color as not fetched yet; onCreate fills it from AppInfo.getAccentColor,
	 * and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Together these carry a set-as-sound choice across the asynchronous steps of the
	 * write-settings screen, the rationale dialog and the storage permission request. -1 in both
	 * means nothing is pending, and each path that completes or abandons the choice resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds the share text for a track: the title, then album, artist and year in parentheses,
	 * then the URL when hasShareableUrl allows it. Example: title Song, no album, artist Band,
	 * year 1999 gives Song (Band, 1999). The detail is always passed through the listening_to
	 * format string, also when it stays empty for a null item.
	 */
	private String describeItem(AudioItem item)
	{
		String detail = "";
		if (item != null)
		{
			String title = item.title;
			// An untitled item is described by its uri alone, and in that branch the shareable-URL
			// suffix below is not added.
			if (title == null || title.length() <= 0)
			{
				String itemText = item.uri;
				if (itemText != null && itemText.length() > 0)
					detail = item.uri;
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumFound = album != null && album.length() > 0;
				boolean artistFound = artist != null && artist.length() > 0;
				boolean yearFound = year != null && year.length() > 0;
				detail = title;
				// The parentheses appear only if at least one part exists, and commas go only
				// between parts that exist, so album plus year gives (Album, 1999) with no gap for
				// the missing artist.
				if (albumFound || artistFound || yearFound)
				{
					detail += " (";
					if (albumFound)
					{
						detail += album;
						if (artistFound)
							detail += ", " + artist;
						if (yearFound)
							detail += ", " + year;
					}
					else
					{
						if (artistFound)
						{
							detail += artist;
							if (yearFound)
								detail += ", " + year;
						}
						else
						{
							if (yearFound)
								detail += year;
						}
					}

					detail += ")";
				}
				if (item.hasShareableUrl())
				{
					if (detail.length() > 0)
						detail += " ";
					detail += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, detail);
	}

	/**
	 * Request codes 1, 2 and 3 map to setAsSound types 1, 2 and 4. The pending fields are stored
	 * first because the permission answer arrives later in onRequestPermissionsResult, which needs
	 * the track index; requestCode doubles as the permission request code so that method can
	 * switch on the same values.
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		int result =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the storage permission already granted the sound is set at once and the pending
		// choice cleared, so no later callback acts on it again.
		if (result == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, 1);
					break;

				case 2:
					setAsSound(trackIndex, 2);
					break;

				case 3:
					setAsSound(trackIndex, 4);
					break;

				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;

			return;
		}

		// When the system says a rationale should be shown, the request goes through a confirm
		// dialog first; only its positive button asks for the permission, and negative or cancel
		// drop the pending choice.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showConfirmDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingRequestType at click time,
								// which the enclosing method set before showing the dialog.
								ActivityCompat.requestPermissions(
									Audio566900.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});

			return;
		}

		// Without a rationale the permission is asked directly; the answer lands in
		// onRequestPermissionsResult with this same request code.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing
	 * maxAgeMilliseconds as the MAX_AGE_MILLISECS extra. The answer comes back as a broadcast to
	 * PlaylistManagerReceiver: a loaded playlist is installed, and a not-loaded answer starts
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent =
			new Intent("com.example.musicapp.Audio566900.PlaylistManager.action.LOAD",
				null, this, Audio566900_PlaylistManager.class);
		loadIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio566900_playlist.json");
		loadIntent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;

	int trackInfoScrollY;

	/**
	 * Contents of the track info dialog. They are written by showTrackInfo or the tag listener,
	 * saved in onSaveInstanceState and restored in onCreate, so the managed dialog can be refilled
	 * after the activity is recreated.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched and the task fetching it. A non-null pendingItem with a
	 * null pendingTask marks a lookup that has not started yet, such as one restored from saved
	 * state; the playlist receivers show the progress dialog again for it.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose status lookup came back empty, so it is not queried again;
	 * volatile makes writes visible to other threads, and it survives recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending lookup at once, then on the main thread removes the progress dialog and
	 * fills the dialog fields. Without stream data only the item title is shown; with it the title
	 * gets the stream's song title on a paragraph below, and status, listener, peak, maximum and
	 * bitrate lines fill the stream row.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				@SuppressWarnings("deprecation")
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// TrackInfo2.empty() is compared by identity, so only that shared empty
					// instance, or null, counts as no stream data.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						// Example: item title Radio and song title Live Set give Radio, a blank
						// line, then Live Set.
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A nonzero status selects the online string and zero the offline string.
						shoutcast =
							getString(trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Streams have no tag data, so artist, album and year are blanked and
					// onPrepareDialog hides those rows.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * True while the track info dialog should be visible. onPrepareDialog fills the view only when
	 * it is set, the dialog's OK and cancel clear it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * The playlist shown in the list. It is replaced by loaded or expanded playlists, and
	 * onServiceConnected swaps in the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheRefresher cacheRefresher;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds; bindRequested stops
	 * onStart from binding again while a bind is outstanding. onStop resets both after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All options start enabled; each gates one context menu entry, and showShareAction keeps or
	 * removes the toolbar share item.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Set only by cacheConnection. While it is null the cache entries of the context menu fall
	 * back to starting AudioCacheService with intents, or do nothing for cancel.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private boolean blinkVisible = false;

	/**
	 * Created on the activity's thread, so runnables posted from task callbacks run on the main
	 * thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
	 * by refreshPlaylistView or onServiceConnected, whichever has both a playlist and the service
	 * first, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Requests playing the first track once playlist and service are both present; onCreate resets
	 * it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * Ids of the deprecated managed dialogs: the track info view and the indeterminate progress
	 * shown while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each entry's item id carries the track position, so
	 * onContextItemSelected knows which row it acts on.
	 */
	private static final int RINGTONE_OPTION = 1;
	private static final int NOTIFICATION_OPTION = 2;
	private static final int ALARM_OPTION = 3;
	private static final int SHARE_OPTION = 4;
	private static final int TRACK_INFO_OPTION = 6;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it, and it stays
	 * apart from the permission request codes 1 to 3.
	 */
	private final static int PERMISSION_TO_SET_ANY_RINGTONE = 50;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tints for the controls; applyThemeColors recomputes both, and the shuffle and repeat icons
	 * use activeColor when their mode is on and inactiveColor when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * 0xFFFFFFFF means no toolbar color came in, so toolbarColor and the control bar background
	 * stay as they are; any other color paints the control bar to match the toolbar. The swatch is
	 * passed on either way, where the same white value selects the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatch)
	{
		if (color != 0xFFFFFFFF)
		{
			LinearLayout musicControls;

			toolbarColor = color;

			musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(swatch);
	}

	private int toolbarColor;

	private String statusText;

	private boolean retainingConfig;

	@Override
	@SuppressWarnings("deprecation")
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the pending choice and asks before leaving the app. OK opens the system
	 * write-settings screen for this package; when it returns, onActivityResult rechecks
	 * canWriteSettings and continues with setAudioWithPermission. Cancel or back drops the choice.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, PERMISSION_TO_SET_ANY_RINGTONE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Reuses one Toast, so fast repeated mode toggles replace the shown text instead of queueing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void applyThemeColors(int color)
	{
		// 0xFFFFFFFF is the "no swatch" value and selects the toolbar theme's foreground color. If
		// the theme attribute is missing, the previous activeColor stays, which starts as 0xDFFFFFFF.
		if (color == 0xFFFFFFFF)
		{
			int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeRes));
		}
		else
			this.activeColor = color;

		// The inactive tint starts equal to the active one and is replaced by a theme-derived
		// value only when a toolbar theme is set.
		inactiveColor = this.activeColor;

		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), this.activeColor);

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.activeColor);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.activeColor);

		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		ImageView indicator = findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later retint them by mode.
		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for type 1, that the device has telephony; the first failed
	 * check shows a long toast and returns. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex))
			audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();

			return;
		}

		// Type 1 is the ringtone, as getSoundTypeName shows, and it is refused on a device without
		// a phone radio.
		if (!hasTelephony() && type == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent setAsIntent = new Intent(this, SetRingtoneService.class);
		setAsIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", audioItem);
		setAsIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setAsIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", type);

		startService(setAsIntent);
	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
	 * callers must keep to those three.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case 1: return getString(com.selvario.kou.samo_zaein.R.string.ringtone);
			case 2: return getString(com.selvario.kou.samo_zaein.R.string.notification_sound);
			case 4: return getString(com.selvario.kou.samo_zaein.R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Looks the label up on first use and keeps the reference for later calls.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the playlist's current index, then, when the adapter has an item at that row and a
	 * service reference exists, hands the playlist to the service with position 0 and no
	 * auto-resume and starts its play action for the index. Without a service reference nothing is
	 * sent.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent playerIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				playerIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", trackIndex);
				startService(playerIntent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// When not bound, the play intent is also used to bind, and onServiceConnected
				// refreshes the controls; when bound they are refreshed here.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateMusicControls();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Lowercases Audio and appends _event, giving audio_event.
	 */
	private static String buildAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Every playback broadcast is ignored unless this activity's playlist is the one the service
	 * plays, so another playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlaylistPlaying())
				return;

			if("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
				intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				// Preparing shows the pause button and resets progress to 0:00, Stopped resets
				// progress and shows play, Playing refreshes all controls, and Paused shows play
				// and starts blinking the time.
				if(playbackState == AudioService.PlaybackState.Preparing)
				{
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlink();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				else if(playbackState == AudioService.PlaybackState.Stopped)
				{
					if(seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked on stop unless it already shows the no_track text; a
					// null statusText also keeps it.
					boolean reset =
						(statusText != null && !statusText.equals(getString(com.selvario.kou.samo_zaein.R.string.no_track)));
					if(reset)
						setTrackTitle("");
				}
				else if(playbackState == AudioService.PlaybackState.Playing)
				{
					updateMusicControls();
					updatePlayPauseButtons(true);
					stopBlink();
				}
				else if(playbackState == AudioService.PlaybackState.Paused)
				{
					updatePlayPauseButtons(false);
					if(blinker != null)
						blinker.start();
				}

				// Rows are redrawn after every state change so their per-track state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, set from the
					// service duration in updateMusicControls, and TimeFormat renders the label.
					int seekPosition = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String titleText = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track; non-empty text is blanked while the service
				// is stopped and the title is not already no_track, matching the Stopped rule
				// above.
				if((titleText == null || titleText.length() == 0))
					titleText = getString(com.selvario.kou.samo_zaein.R.string.no_track);
				else
				{
					boolean reset =
						(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(com.selvario.kou.samo_zaein.R.string.no_track)));
					if(reset)
						titleText = "";
				}
				setTrackTitle(titleText);
			}
			else if("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action))
			{
				// An error message, when present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the listIndex row that savePlaybackState stored; getPreferences(0) uses MODE_PRIVATE, the
	 * same file. Then a pending auto-play is honored.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				com.selvario.kou.samo_zaein.R.layout.audio_list_row_audio566900));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null)
		{
			boolean differentActivePlaylist = true;

			// An auto-play track starts only when the service is stopped, or paused on another
			// playlist. Example: the service paused on this same playlist gives
			// differentActivePlaylist false, so nothing plays and the paused track is kept;
			// autoPlayTrack is cleared either way. With nothing pending at all the method returns
			// early.
			if (autoPlayTrack >= 0)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				differentActivePlaylist = !playlist.isSamePlaylist(activePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && differentActivePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
				return;
			else
			{
				Playlist activePlaylist = audioService.getPlaylist();
				differentActivePlaylist = !playlist.isSamePlaylist(activePlaylist);

				// Same rule as above, but playing the first track.
				if (audioService.isStopped() || (audioService.isPaused() && differentActivePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if(currentTimeView != null)
				{
					// Each tick flips visibility, so the time label blinks at the timer's rate.
					// stopBlink leaves it visible.
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys that the mode getters and setters read and
	 * write.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.example.musicapp.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name with OFF as default, so while preferences exist the result is
	 * never null; the fallback to the playlist, the service and then OFF runs only if
	 * getAppPreferences returns null. A stored name that is not a RepeatMode constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		if (preferences != null)
		{
			String repeatModeName = preferences.getString(
				REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the final fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (preferences != null)
		{
			String shuffleModeName = preferences.getString(
				PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the shown playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist. The service copy is reshuffled only when its order differs from the shown one, so
	 * when both are the same object it is not shuffled a second time. The mode is then shown,
	 * committed synchronously and announced.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist activePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentPlaylist = (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true);
				if (differentPlaylist)
					activePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and anything else
	 * reset the drawable and take the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable
	 * with the active tint, ALL_TRACKS the plain drawable with the active tint; a mode not listed
	 * leaves drawableId at 0 and falls to the inactive default below.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int drawableId = 0;
			int colorFilter = 0;

			switch (repeatMode)
			{
				case OFF:
					drawableId = R.drawable.ic_repeat_black_24dp;
					colorFilter = inactiveColor;
					break;

				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					colorFilter = activeColor;
					break;

				case ALL_TRACKS:
					drawableId = R.drawable.ic_repeat_black_24dp;
					colorFilter = activeColor;
					break;

				default:
					break;
			}

			if (drawableId != 0)
			{
				repeatButton.setImageDrawable(getResources().getDrawable(drawableId));
				if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
					repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Sets the mode through the service and on the shown playlist, then updates the icon, commits
	 * it to preferences and shows the message if any. Unlike setPlaylistMode, the service side
	 * goes through setRepeatMode rather than through its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Hands the newly loaded playlist to the audio service, keeping the track it is playing current
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's list does not match the current one, it only continues if the
				// new list is the same playlist as the service's; otherwise the service keeps
				// playing its own list untouched. At both call sites newPlaylist is the playlist
				// field itself, so the match test also compares against the new list.
				if (!activePlaylist.matches(playlist))
				{
					if (!activePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept if it still points at the service's current
					// item; else the item is searched in the new list, by item first and then by
					// uri. Example: the playing track moved from row 3 to row 5, so indexOf finds
					// 5 and the new list's current index becomes 5.
					int currentTrackIndex = activePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
						!AudioItem.areSameTrack(activePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrackIndex = -1;
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The playback state is copied so the new list reports what the player is doing.
				newPlaylist.playbackState = audioService.getState();
			}

			// When the service had no list at all, this step installs the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's answers. Loaded and expanded both adopt the manager's current
	 * playlist with modes from preferences, sync it into the service, refresh the list and icons
	 * and restart a waiting info lookup; loaded also saves the playlist and refreshes the
	 * controls, expanded hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced: true when the service has no playlist or
				// plays the previous one, false without a service.
				boolean samePlaylist;
				if (audioService == null)
					samePlaylist = false;
				else
				{
					Playlist activePlaylist = audioService.getPlaylist();
					samePlaylist = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio566900_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A track info lookup that waited for the playlist starts now.
					if (pendingItem != null && pendingTask == null)
						showDialog(DIALOG_GETTING_TRACK_INFO);

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();

					// samePlaylist is only true when audioService is non-null, so this dereference
					// runs on a bound service.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateMusicControls();

					// A paused track of this playlist gets the blinking time again after the
					// reload.
					if(audioService != null && isPlaylistPlaying() &&
					   audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
							blinker.start();
					}
				}
			}
			else if("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist;
				if (audioService == null)
					samePlaylist = false;
				else
				{
					Playlist activePlaylist = audioService.getPlaylist();
					samePlaylist = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio566900_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A track info lookup that waited for the playlist starts now.
					if (pendingItem != null && pendingTask == null)
						showDialog(DIALOG_GETTING_TRACK_INFO);

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.example.musicapp.Audio566900.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS");
				if(status == null)
					return;

				// A null status is ignored; a name that is not a PlaylistStatus constant makes
				// valueOf throw. Only an expansion error changes the UI, by hiding the spinner.
				switch(PlaylistStatus.valueOf(status))
				{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Before API level M writing system settings needs no runtime grant, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		return Settings.System.canWrite(this);
	}

	/**
	 * True only when a service reference exists, a playlist is loaded and the service plays that
	 * same playlist; it gates the playback receiver, the controls and the prev and next routing.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
	 * without a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * refreshNeeded keeps the refresh item in the menu; refreshPending remembers a request to show
	 * the spinner made before the menu existed, replayed in onCreateOptionsMenu. Both are saved
	 * across recreation.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;

	/**
	 * Expanding the refresh item's action view shows progress; without the menu item yet, the
	 * request is only remembered.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	/**
	 * Pause is shown only while playing and while this playlist is the active one, so exactly one
	 * of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Refreshes the seek bar, times and title from the service when this playlist is active,
	 * otherwise resets them to the no_track state. The seek bar is looked up anew on every call
	 * because onStop clears it.
	 */
	private void updateMusicControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if(audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// title was set, or it shows no_track, so an error or other title is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(com.selvario.kou.samo_zaein.R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String timeText;
					// A position of -1 is shown as 0:00 with empty progress; the duration uses the
					// same rule for the total label.
					if(position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					position = audioService.getDuration();
					if(position != -1)
						timeText = TimeFormat.format(position);
					else
						timeText = "0:00";
					setTotalTimeText(timeText);

					// Starts the once-a-second progress loop; progressUpdater reposts itself while
					// playback continues.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is active;
						// setProgress calls from the loop do not feed back into the player.
						if(fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
								audioService.seekTo(seekPosition);
							setCurrentTimeText(TimeFormat.format(seekPosition));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar){}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar){}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.selvario.kou.samo_zaein.R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs only once currentTimeView has been cached by setCurrentTimeText, and leaves the label
	 * visible whatever phase the blink was in.
	 */
	private void stopBlink()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.example.musicapp.Audio566900.PlaylistManager.action.SAVE", null,
			this, Audio566900_PlaylistManager.class);
		saveIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "Audio566900_playlist.json");

		// As with expansion, the playlist goes through setCurrentPlaylist, and the SAVE intent
		// carries only the file name.
		Audio566900_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex for refreshPlaylistView,
	 * plus the playlist's state and current index when a playlist exists. Nothing is written
	 * before the layout manager is created.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		dialogBuilder.create().show();
	}

	private boolean cachedFileExists(String uri)
	{
		// This is false when the cache service is not bound or the uri is empty, so callers treat
		// the file as missing.
		return cacheService != null && uri != null && uri.length() > 0 &&
			new File(cacheService.getPath(uri)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio566900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		return materialChecker.isReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

	/**
	 * Pushes the service position into the seek bar and label each second, and stops rescheduling
	 * once the service is no longer playing or the seek bar was cleared by onStop; a position of
	 * -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
				return;

			if(seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * statusText keeps the last title even when no view is found; other methods compare it with
	 * no_track and it is saved across recreation.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if(trackTitleView == null)
			trackTitleView = findViewById(com.selvario.kou.samo_zaein.R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	/**
	 * On connect the service reference is taken from the binder, controls are refreshed and the
	 * playlists reconciled: a service with no or an empty playlist gets this one, a service
	 * playing the same playlist lends its instance so both share current index and state, and a
	 * service playing another playlist is left alone. Pending auto-play then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Later steps check audioService for null before using it.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateMusicControls();

			if(audioService != null && isPlaylistPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
					blinker.start();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps the last reference until a new
		// connection or onDestroy replaces it.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at audio_cache.dat and this activity's own cache
	 * file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio566900_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheRefresher = null;
		}
	};

	/**
	 * True when the resource arrays need expansion by the playlist manager; it selects the load
	 * path in onCreate, the reload in onRestart and the save in onStop, and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Negative positions are ignored; a row tap plays that row.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu for a valid position. An item gets its title as header plus a track info
	 * entry; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_OPTION, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (showRingtoneOption && hasTelephony())
				menu.add(RINGTONE_OPTION, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(NOTIFICATION_OPTION, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(ALARM_OPTION, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				menu.add(SHARE_OPTION, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track position and goes to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the actual lookup for pendingItem.
		if (groupId == TRACK_INFO_OPTION)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case RINGTONE_OPTION:
				// The three set-as entries follow the same path: with write-settings access the
				// storage permission step runs next, otherwise the write-settings screen is
				// requested first; codes 1 to 3 become sound types 1, 2 and 4.
				if (showRingtoneOption)
				{
					if (canWriteSettings())
						setAudioWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;

			case NOTIFICATION_OPTION:
				if (showNotificationOption)
				{
					if (canWriteSettings())
						setAudioWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;

			case ALARM_OPTION:
				if (showAlarmOption)
				{
					if (canWriteSettings())
						setAudioWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;

			case SHARE_OPTION:
				if (showShareOption)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// describeItem supplies the text; the app-name fallback applies only
							// if that text is empty.
							String text = describeItem(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Download and play
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, since one
						// with an equal request code and an equal intent would be the existing
						// PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX",
							Audio566900_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", title);
						// The play intent also carries the playlist id, the manager prefix, the
						// title and a PendingIntent that loads the playlist file.
						Intent loadIntent = Audio566900_PlaylistManager.createLoadIntent(this,
							"Audio566900_playlist.json");
						playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service gets the download call with the play intent;
							// otherwise AudioCacheService is started with the uri, the autoplay
							// flag and the play intent as extras.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.example.musicapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.musicapp.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.example.musicapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.musicapp.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}

							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// A null play PendingIntent ends in a toast, yet the entry still counts as
						// handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Same choice as above without autoplay: a direct call when the cache
						// service is bound, else a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.example.musicapp.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.example.musicapp.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.example.musicapp.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling needs the bound cache service; without it the case breaks out and the
				// method still returns true below.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Play
			case 14:
			case 15:
				playTrack(itemId);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause
			case 16:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing; other rows do nothing.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// Stop
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			// Rewind to the start
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// On the current track of the active playlist the player seeks to 0 and the
					// cached progress is reset; on any other row only the cached progress is
					// reset, which needs the cache service. The list is then redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.uriAt(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.uriAt(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Delete from cache
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletion goes to the bound cache service, or to AudioCacheService as a
						// DELETE intent when not bound.
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.example.musicapp.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.example.musicapp.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every known group that breaks out still reports the item as handled; only unknown groups
		// reach the base class.
		return true;
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, then obtains the playlist:
	 * when the manager is idle, an expandable playlist is loaded from its saved file and any other
	 * is built at once from resource arrays; when busy, the activity waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio566900_activity_title);

		// The control bar is inflated from its stub before the buttons are looked up, because they
		// live in that layout; NO_ID lets the inflated root keep the id its layout gives it.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(com.selvario.kou.samo_zaein.R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(com.selvario.kou.samo_zaein.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(com.selvario.kou.samo_zaein.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setOnClickListener(this);

		indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// detailsVisible is true when the info dialog was open or a lookup was pending; it makes
		// loadPlaylist ask with a max age of 0 instead of 86400000 ms, one day.
		boolean detailsVisible = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			detailsVisible = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				detailsVisible = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is off by default; only autoPlayTrack from the intent
		// requests playback.
		autoPlayPending = false;

		if (!Audio566900_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio566900_track_types, R.array.Audio566900_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !detailsVisible ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the track arrays with the
				// stored modes, so the list can be filled right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio566900/playlist_1006942_841869_566900";

				Playlist.PlaylistExpander resourceExpander = expander
					.fromResources(this, R.array.Audio566900_track_files, R.array.Audio566900_track_titles,
					R.array.Audio566900_track_descriptions, R.array.Audio566900_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// With the manager still busy, a first launch works out expandability itself; after
			// recreation the value comes from saved state. The manager's broadcast later delivers
			// the playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio566900_track_types, R.array.Audio566900_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio566900_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(com.selvario.kou.samo_zaein.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// White selects the theme's foreground colors until the toolbar swatch arrives.
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog; OK and cancel
	 * clear showingTrackInfo so it is not refilled.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next showDialog builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog, also after recreation. For the info dialog it fills the title,
	 * falling back to track_has_no_title, and shows each of the artist, album, year, stream and
	 * description rows with heading and divider only when its text is non-empty. For the progress
	 * dialog it starts the lookup.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// A restored dialog that was closed, or one whose view was not inflated, is left as it
			// is.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The saved scroll offset is posted so it is applied after the new text is
						// laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Picks the lookup by item kind: live streams get a stream status query, assets a tag
			// read from the packaged file, other items a tag read from their uri. Without a
			// pending item the progress dialog is removed again on the next main-loop pass.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URL differs from lastBadHtml gets a stream-status query. A
					// matching URL gets the info dialog with empty stream data.
					if (differsFromLastBad(item.uri))
					{
						pendingItem = item;
						MetadataTask shoutcastTask = new MetadataTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								// A failed lookup is remembered, so this stream is not asked again.
								if (info == TrackInfo2.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoTask.TagsListener metadataListener = new TrackInfoTask.TagsListener()
				{
					@Override
					public void onTagsRead(String title, String artist, String album, String year)
					{
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (item.isAsset())
				{
					// Assets lie in the playlist's folder. A lookup restored before the playlist
					// is loaded again waits for it; the playlist receiver starts it then.
					if (playlist == null)
						return;
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					pendingTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist.folder;
						// Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
						// folder opens a.mp3 as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the info dialog still appears, with the
						// item's own title and description only.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}

				StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
				pendingTask = metadataTask;
				metadataTask.execute(new String[] { item.uri });
				return;
			}

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar when enabled, and the refresh item is kept only
	 * while refreshNeeded, replaying a spinner requested before the menu existed.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(com.selvario.kou.samo_zaein.R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup, drops the service reference and stops the blink timer before
	 * the base class tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink timer reposts itself on the main thread until it is stopped.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Refresh saves the list position first, then rebuilds the playlist through expansion.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			// The share text prefers the service's now-playing text and shareable URL when a track
			// is loaded; otherwise it describes the playlist's current item, and with neither it
			// names the app.
			case R.id.share:
			{
				String mainText = "";

				boolean playingCurrent = (audioService != null && audioService.isTrackLoaded());
				if (playingCurrent)
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						mainText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (mainText.length() > 0)
							mainText += " ";

						mainText += currentItem.uri;
					}
				}
				else
				{
					int currentTrack = (playlist != null ? playlist.getCurrentIndex() : -1);
					if (currentTrack != -1)
						mainText = describeItem(playlist.getCurrentItem());
				}

				String text = mainText;
				if (text.length() == 0)
					text = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Checks the submenu entries from the stored modes, so the menu reflects preferences even
	 * before a playlist is loaded.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setAudioWithPermission and map to sound types 1, 2 and 4; a
	 * denial does nothing. The pending choice is cleared afterwards in every case, including codes
	 * handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 1);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 2);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 4);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Access is judged by canWriteSettings rather than by resultCode; when granted and a choice is
	 * pending, the storage permission step follows, otherwise the choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case PERMISSION_TO_SET_ANY_RINGTONE:
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingTrackIndex != -1)
						setAudioWithPermission(pendingRequestType, pendingTrackIndex);
				}
				else
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the player with a START intent unless a bind is outstanding, registers the three local
	 * receivers once each, and resets the controls until the connection arrives. onStop nulls the
	 * receivers, so each start registers them anew.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent playerIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null,
				this, AudioService.class);
			playerIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.musicapp.Audio566900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.musicapp.Audio566900.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateMusicControls();
	}

	/**
	 * Play hands the playlist to the service and sends its current index, or 0 without a playlist.
	 * Prev and next go to the service while this playlist is active; otherwise they only move the
	 * shown playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int viewId = view.getId();
		if(viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(viewId == R.id.prev)
		{
			if(isPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId == R.id.next)
		{
			if(isPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast; the shuffle button above toggles between SEQUENTIAL and SHUFFLE.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode)
			{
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

	/**
	 * A null url counts as not differing, so it never triggers a stream query.
	 */
	private boolean differsFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status triggers another expansion,
	 * SAVED reloads the file with a one-day max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio566900_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	/**
	 * Places a playlist built from the expander's path and stored modes in the manager through
	 * setCurrentPlaylist, then sends the resource array ids and file name, asking for a save after
	 * expansion. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent("com.example.musicapp.Audio566900.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio566900_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio566900/playlist_1006942_841869_566900";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio566900_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio566900_track_files);
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio566900_track_titles);
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio566900_track_descriptions);
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio566900_track_types);
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME",
			"Audio566900_playlist.json");
		expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing; the rest
	 * of the dialog, refresh and title state is saved as is for onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if(pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, unbinds the
	 * player, unregisters and nulls the receivers so onStart registers them again, drops the
	 * cached views and hides the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio566900_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;

			bindRequested = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Preference keys read and written through getAppPreferences.
	 */
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Audio566900 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && activity.cacheService != null)
			{
				// Storage availability and auto-download are read once per run.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist active an empty item is used as the current one, so no
					// row matches the playing track.
					AudioItem currentItem;
					if(isActive)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int length = activity.playlist.size();
					changed = false;
					for(int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String filename = item.uri;
							boolean sameTrack = item.matches(currentItem);
							if(activity.cacheService.hasEntry(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);

								// A downloaded flag is cleared when caching is off or the file is
								// gone; a DOWNLOADED state without the flag gets the flag if the
								// file exists, else is reset to NONE.
								if(cacheItem.downloaded)
								{
									if(!(storageAvailable && activity.cachedFileExists(cacheItem.uri)))
									{
										activity.cacheService.setDownloadedFlag(filename, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageAvailable && activity.cachedFileExists(cacheItem.uri))
										activity.cacheService.setDownloadedFlag(filename, true);
									else
										activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when auto-download is on;
								// playing or streaming entries that are not the player's current
								// track are marked STOPPED.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!isActive || !sameTrack))
								{
									activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track of the active playlist is marked STREAMING,
							// PLAYING or PAUSED from the player; a stopped player leaves its state
							// alone.
							if(isActive && sameTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run.
					int length = activity.playlist.size();
					changed = false;
					for(int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String filename = item.uri;
							if(activity.cacheService.hasEntry(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								if(cacheItem.downloaded)
								{
									if(!(storageAvailable && activity.cachedFileExists(cacheItem.uri)))
									{
										activity.cacheService.setDownloadedFlag(filename, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageAvailable && activity.cachedFileExists(cacheItem.uri))
										activity.cacheService.setDownloadedFlag(filename, true);
									else
										activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only for a run that was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
