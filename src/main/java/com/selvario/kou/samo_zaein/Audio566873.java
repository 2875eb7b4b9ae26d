/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle, repeat and per-track context actions to a bound AudioService;
 * download requests go to AudioCacheService, either through a connected instance or as
 * started-service intents. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes both; in between, the seek bar, buttons and title follow the
 * service's state and its broadcasts. An expandable playlist comes from a playlist manager service
 * that loads, expands and saves it and reports back by broadcast; any other playlist is built
 * straight from string-array resources. Shuffle and repeat choices persist in shared preferences,
 * and the track-info and ringtone-permission flows keep their in-progress state in fields that are
 * carried across recreation through the saved-instance bundle.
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so row taps, row menus and buttons all arrive in the methods below.
 */
public class Audio566873 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Handed to AudioCacheService.setCurrentFile when the cache connection comes up; the
     * activity's own AUDIO_CACHE_MERGE_FILENAME is then passed to mergeCache.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name carried by every load, expand and save intent to the playlist manager, and by the
     * reload intent packed into download-then-play requests, so all of them read and write the
     * same stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio566873_playlist.json";
    private static final String AUDIO_CACHE_MERGE_FILENAME = "Audio566873_cache.dat";

    // activity prefs
    private static final String PREFS_FILENAME = "com.example.audioapp.AudioActivity";
    /**
     * The list index, player state and current track keys live in getPreferences(0), the
     * activity's own preference file, not in PREFS_FILENAME; savePosition writes all three and
     * refreshList reads only the list index back.
     */
    private static final String PREFS_KEY_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";

    // preferences
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The shuffle and repeat keys hold enum names in the PREFS_FILENAME file; getShuffleMode and
     * getRepeatMode read them back with valueOf, so a stored string that names no constant throws
     * IllegalArgumentException.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs: DIALOG_GET_TRACK_INFO is the spinner shown while metadata loads,
     * and showTrackInfo swaps it for DIALOG_TRACK_INFO. onCreateDialog builds each one once until
     * removeDialog is called, and onPrepareDialog runs on every show.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // instance variables
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle and compared with the no_track string to tell a real title or message from the
     * idle placeholder.
     */
    private String statusText;

    // audio service
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and set to null in onStop, so the null check in
     * onStart registers it again once per visible span.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // audio cache service
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. The download, rewind and delete actions use it when it is
     * non-null and otherwise fall back to started-service intents or do nothing; cancel has no
     * fallback.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the loaded, not-loaded, saved, expanded and error broadcasts from the playlist
     * manager; a playlist the manager loaded or expanded reaches this activity only through this
     * receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A local broadcast manager, so the receivers hear only broadcasts sent inside this app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop; PlaylistCacheTask redraws the list only when it was not
     * cancelled.
     */
    private PlaylistCacheTask cacheTask;

    // track info dialog
    private View trackInfoView;

    // track info dialog state
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. setTrackInfo fills these fields, onPrepareDialog copies
     * them into the view, and onSaveInstanceState and onCreate carry them across recreation; a
     * null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // loading track info state
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info is being looked up and pendingTask is the task doing it;
     * showTrackInfo, the spinner's cancel and onDestroy clear them. A set pendingItem with a null
     * pendingTask marks a lookup that waits for the playlist, which the playlist receiver
     * restarts.
     */
    TrackInfoTask pendingTask;

    // last stream URL that we got a bad result from
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resources need the playlist manager. It
     * gates the save in onStop and the reload in onRestart, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 if the service is
     * idle; each site clears the flag once it acts on it.
     */
    private boolean refreshPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose expanded action view shows expansion progress; null before the menu
     * exists or when needRefreshAction has removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it finds it; hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. onPrepareDialog fills the view only when
     * it is set, and the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a reconnect or a load it may be the same object the service
     * holds, so changes to its index, order or modes reach both.
     */
    private Playlist playlist;
    private CacheRefresher cacheRefresher;

    // controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters that use them; onStop and playTrack set some
     * of them to null so that the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not fetched yet; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * A sound request waiting on a permission: the type (1, 2 or 3, from the context menu group)
     * and the playlist position. -1 in either field means none, and every way the permission flow
     * ends resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * activeTint colors the controls, and inactiveTint colors shuffle and repeat while they are
     * off; both start at the same fixed color until applyThemeColors replaces them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindPending marks a bindService call in
     * flight, so onStart does not bind twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Switches for the context menu entries and the share action; each is checked again when its
     * chosen entry is handled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShownAsAction = true;

    /**
     * Phase of the blinking time label while paused; each blinker tick applies it to
     * currentTimeView and then flips it.
     */
    private boolean textVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * it switches dialogs from the metadata listeners.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
     * onServiceConnected consumes it once, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // service connection for the audio service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get a reference to the service object so we can interact with the service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            // success binding to the service
            serviceBound = true;

            // Drawn before the playlist handoff below, so this reflects the service's state as it
            // was at connection.
            refreshPlaybackUi();
            isLoggingEnabled();

            // A paused session on this playlist starts the blinking time label, as the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // if paused, reflect the paused in the UI
                startBlink();
            }

            // The handoff needs both the activity's playlist and the service; with no local
            // playlist yet, the playlist receiver does it after loading.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Only a non-empty service playlist is compared with ours; an empty or missing one
                // is replaced with ours in the else branch.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // we reconnected to the service, so if it has the same playlist as ours,
                    // use its object so that both refer to the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Taking the service's object rather than copying it makes the list and
                        // the service share one index and order; the adapter is repointed so its
                        // rows show the service's current track.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isCacheStatusShown always returns false, so auto-resume is switched off
                        // here and in the else branch.
                        audioService.setAutoResume(isCacheStatusShown());
                        isCacheStatusShown();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it receives the activity's playlist,
                    // starting from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheStatusShown());
                }

                isCacheStatusShown();

                // A track requested at launch wins over refreshPending; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    // we are supposed to play a track automatically
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // initialize the UI
            updateModeIcons();
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // called when the service disconnects
            serviceBound = false;
        }
    };

    // connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs once the cache service binds; the service object comes from the binder's
        // serviceReference, as it does for AudioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // get a reference to the service object so we can interact with the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            // indicate that the binding succeeded
            cacheBound = true;

            // get the list of cached content
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            // setCurrentFile is called before mergeCache, so the merge runs with
            // AUDIO_CACHE_FILENAME already selected.
            audioCacheService.mergeCache(AUDIO_CACHE_MERGE_FILENAME);
            isCacheStatusShown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // called when the service disconnects
            cacheBound = false;
            // Disconnecting also drops cacheRefresher along with the flag.
            cacheRefresher = null;
            isCacheStatusShown();
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick sets the label from textVisible and then inverts it, so visible and invisible
        // alternate; ticks that run before the label has been looked up change nothing.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    // handler for periodic updates of seek bar progress
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the position once per run; a position of -1 means the service has none, and the
        // label shows 0:00.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // update the seek bar
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        // The -1 position goes to setProgress unchanged, and ProgressBar clamps it
                        // to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while playing, so a pause or
                    // stop ends the loop; refreshPlaybackUi, which the Playing broadcast also
                    // calls, starts it again.
                    if (audioService.isPlaying())
                    {
                        // repost this runnable in a second so we update the progress bar again
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Fixed at false.
     */
    private static boolean isLoggingEnabled()
    {
        return false;
    }

    /**
     * Fixed at false; setAutoResume in onServiceConnected is the only caller that uses the value.
     */
    private static boolean isCacheStatusShown()
    {
        return false;
    }

    /**
     * Fixed at true.
     */
    private static boolean shouldRefreshOnPlay()
    {
        return true;
    }

    /**
     * Fixed at true.
     */
    private static boolean shouldShowNowPlaying()
    {
        return true;
    }

    /**
     * Uses the same TimeFormat.format that refreshPlaybackUi calls directly, so both time labels
     * are formatted alike.
     */
    private static String formatTime(int time)
    {
        return TimeFormat.format(time);
    }

    /**
     * Builds share text for one item. With a title, any non-empty album, artist and year follow it
     * inside parentheses in that order: title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". A shareable URL is added after a space; without a title, the uri alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one tag is present; a bare title stays
                // as it is.
                if (hasAlbumTitle || hasArtist || hasYear)
                {
                    String text = trackTitle + " (";
                    if (hasAlbumTitle)
                    {
                        text += albumTitle;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    trackTitle = text + ")";
                }
                // hasShareableUrl decides whether the uri goes into the text; an item without one
                // shares only its title.
                if (item.hasShareableUrl())
                {
                    nowPlayingText = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.uri;
                }
                else
                {
                    nowPlayingText = trackTitle;
                }
            }
            else
            {
                // Without a title, a non-empty uri is the whole text, and a null or empty uri
                // leaves the text empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Even empty text is wrapped in the listening_to string, so callers always get the
        // formatted sentence.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound: records the request, then makes sure WRITE_EXTERNAL_STORAGE
     * is granted before setRingtone runs. The permission request code is the type itself (1, 2 or
     * 3), which onRequestPermissionsResult maps back.
     */
    private void requestWritePermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;

        // If the permission is already granted, execution goes to the switch below; otherwise the
        // request ends in onRequestPermissionsResult or in this dialog's buttons.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // explain why we need the permission before asking for it, if Android suggests that
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Both buttons share one listener: OK asks the system for the permission with the
                // pending type as the request code, while Cancel or any other button drops the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Android will present its permission request dialog
                                ActivityCompat.requestPermissions(Audio566873.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio566873.this.pendingType = -1;
                                Audio566873.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the rationale dialog without pressing a button also clears the
                    // pending request.
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        Audio566873.this.pendingType = -1;
                        Audio566873.this.pendingIndex = -1;
                    }
                });
                // Returning here leaves pendingType and pendingIndex set for the OK button to use.
                return;
            }
            // Returns before the reset at the end, so pendingIndex is still set when the result
            // callback calls setRingtone.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Menu types map to setRingtone types: 1 stays 1 (ringtone), 2 stays 2 (notification), 3
        // becomes 4 (alarm), matching getRingtoneTypeName; any other type does nothing.
        switch (type)
        {
            case 1:
                setRingtone(index, 1);
                break;

            case 2:
                setRingtone(index, 2);
                break;

            case 3:
                setRingtone(index, 4);
                break;

            default:
                break;
        }

        // The request was served at once, so nothing stays pending.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Starts Audio566873_PlaylistManager with the LOAD action, this activity's playlist file and
     * the age limit; callers pass 86400000 ms (24 hours) or 0. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // ask the playlist manager to load the playlist and notify us via a broadcast when it has finished
        Intent intent = new Intent("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.LOAD", null, this,
                Audio566873_PlaylistManager.class);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Only the instance returned by TrackInfo2.empty() counts as empty, because the check compares
     * references. Example title: "Station" + newline + newline + "Song", or only item.title when
     * the song title is empty. Artist, album and year are the item's tags, which the tags listener
     * fills in for an asset or a remote file; a section stays hidden while its tag is empty.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcast;
        // A null trackInfo takes the else branch just like the empty instance, leaving the stream
        // section blank.
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
        {
            // The stream section lists status (online when status is non-zero), current and unique
            // listeners, peak, max and bitrate, one per line, joined with the platform line
            // separator.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;

            // a listing of the stream attributes
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Tags are copied even when they are null, so no section carries over from an earlier
        // item; onPrepareDialog hides each null or empty one.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a lookup: clears the pending state at once, so onSaveInstanceState stops
     * saving the lookup, then swaps the spinner for the info dialog on the main thread through
     * handler.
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
                public void run()
                {
                    // The spinner is removed, not just dismissed, so the next lookup builds a
                    // fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon with inactiveTint; SHUFFLE keeps the
     * current drawable and uses activeTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;

                case SHUFFLE:
                    color = activeTint;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and, separately, to the service's
     * playlist, then updates the icon, stores the mode name and shows the message if there is one;
     * the options menu passes null and gets no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports an order different from the local one.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                // commit writes the preference before returning, and getShuffleMode reads the new
                // value from then on.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with inactiveTint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with activeTint; unknown modes fall back to the OFF
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, but the service gets the mode through
     * setRepeatMode and the local playlist through its field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by which; back or an outside
     * touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only while playing and while the service holds this playlist; otherwise play
     * shows. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when there is no cache service or the uri is null or empty. Otherwise the file must
     * exist on disk.
     */
    private boolean isCachedFile(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null url unless it equals lastBadHtml, the last stream whose lookup came back
     * as TrackInfo2.empty(); while lastBadHtml is null, any non-null url passes.
     */
    private boolean differsFromLastBad(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings are not writable. On OK it opens the
     * write-settings page for this package with request code 50 and keeps the pending request for
     * onActivityResult; Cancel or a dismissal clears it.
     */
    private void requestSettingsPermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio566873.this.pendingType = -1;
                        Audio566873.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                Audio566873.this.pendingType = -1;
                Audio566873.this.pendingIndex = -1;
            }
        });
    }

    // hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.ensureInitialized();
                // The current track is carried over only when the service's playlist does not
                // match the activity's current one; a matching playlist is replaced as it is.
                if (!playingPlaylist.matches(playlist))
                {
                    // A service busy with a different playlist is left alone, and the method
                    // returns without handing anything over.
                    if (!playingPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is kept when the item at that index is the
                    // service's current item, so index 3 stays 3 even if that track sits elsewhere
                    // in the new list. Otherwise the track is searched in the new list by item and
                    // then by uri, so a current item found at position 5 gives 5.
                    int index = playingPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(playingPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                // look for the track by its URI
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A track that is not found leaves -1, which isValidIndex rejects, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, the matching
                // case included.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition goes back to 0 with every handoff, as it does at each setPlaylist call
            // in this activity.
            audioService.startPosition = 0;
        }
    }

    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets activeTint and inactiveTint and tints the player controls. -1 means no swatch color, so
     * the toolbar theme's text color is used; if there is no toolbar_theme attribute, activeTint
     * keeps its previous value.
     */
    private void applyThemeColors(int toolbarSwatch)
    {
        int color = toolbarSwatch;
        if (color == -1)
        {
            // get the color from the toolbar theme instead
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarThemeId));
                activeTint = color;
            }
        }
        else
        {
            // we were passed a color
            activeTint = color;
        }
        // inactiveTint starts equal to activeTint and is derived from it by getInactiveColor only
        // when a toolbar theme exists.
        inactiveTint = activeTint;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarThemeId), activeTint);
        }

        // Play, pause, prev, next, the title and both time labels take activeTint; shuffle and
        // repeat start with inactiveTint until updateShuffleIcon and updateRepeatIcon color them
        // by mode.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView statusLabel = findViewById(R.id.track_title);
        if (statusLabel != null)
        {
            statusLabel.setTextColor(activeTint);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(activeTint);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(activeTint);
        }
    }

    /**
     * Final step of setting a sound. The checks run in order: external storage mounted, a
     * playlist, a valid item, not a live stream, and for type 1 a phone radio. Each failure shows
     * its own toast; on success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone (type 1), but notification
                    // and alarm sounds still go through.
                    if (!hasTelephony() && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the local playlist index first, so the playlist handed to the service already points at
     * the track, then starts a play intent carrying TRACK_INDEX. The service is started as well as
     * bound, so it keeps running after this activity unbinds.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item nothing is sent, although
        // the index above has already moved.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            // start playing the track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so that setTrackTitle looks the title view up again.
            titleView = null;
            // When the service is not bound, this binds now and lets onServiceConnected redraw;
            // otherwise the redraw happens at once.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps setRingtone types to display names: 1 is ringtone, 2 notification sound and 4 alarm
     * sound. Any other value, the menu type 3 included, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != 4)
        {
            switch (type)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is set even when no title view exists, so onSaveInstanceState and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
     * skeleton playlist with the path, load mode, current shuffle and repeat modes and owner class
     * goes through the manager's static setPlaylist before startService, and SAVE_AFTER_EXPANDING
     * has the result stored. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio566873_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio566873/playlist_1006942_841869_566873";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio566873_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566873_track_files);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566873_track_titles);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566873_track_descriptions);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566873_track_types);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list and scrolls to the saved index; then, once both a playlist
     * and a service exist, it may start playback.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click listener and context menu
        // creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566873));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the scroll position
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            // The index defaults to 0 when savePosition has never run.
            int listIndex = preferences.getInt(PREFS_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // A launch-requested track starts only when the service is stopped, or paused on a
            // different playlist, so a paused session on this playlist stays paused. autoPlayTrack
            // is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh the method ends here; a pending refresh follows the
                // same stopped-or-paused rule with track 0.
                if (!refreshPending)
                {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this file holds the shuffle and repeat choices.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences(PREFS_FILENAME, 0);
    }

    /**
     * The stored enum name wins, with OFF as the default; the playlist and service fallbacks apply
     * only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getActivityPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getActivityPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row, as in an empty list)
     * stored as 0, plus the playlist's playback state and current index. Called from onPause and
     * before a refresh, so the list comes back to the same place.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(PREFS_KEY_LIST_INDEX, position);
                    if (playlist != null)
                    {
                        editor.putString(PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when both objects exist and the service's playlist
     * is the same playlist as the activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // the permission to modify system settings is only checked from API 23
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        // Below API 23 the method returns true, so the sound flow goes straight to
        // requestWritePermission.
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE hides the ringtone
     * menu entry and blocks type 1 in setRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the progress; progressWhenReady ends false
     * when that can happen now.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // the menu isn't ready yet, so show the progress when it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Sets the seek bar to zero, looking it up first if needed, and the current time label to
     * 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show the progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player area from the service. The seek bar is looked up every time because
     * onStop sets it to null; without a seek bar nothing is drawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Enabled branch, taken when the service is on this playlist.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // With a track loaded, the maximum becomes the duration and the labels show
                // position and duration, with -1 shown as 0:00; with no track loaded, progress is
                // only set to zero.
                if (audioService.isTrackLoaded())
                {
                    // show the duration of the track for the seek bar maximum
                    seekBar.setMax(audioService.getDuration());

                    // update the status text if we aren't just showing a message
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                    {
                        // wait a second then update the progress bar again
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // attach the listener to the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek; the setProgress calls from the progress loop arrive
                    // with fromUser false. The time label follows the drag even when the service
                    // is playing another playlist.
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // seek in the audio service
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disabled branch, taken when there is no service or it holds another playlist:
            // everything goes back to zero and no_track, blinking stops, and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static setPlaylist before starting the
     * SAVE action, in the same order as expandPlaylist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.action.SAVE", null, this,
                Audio566873_PlaylistManager.class);
        intent.putExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio566873_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the timer and forces the label visible; both happen only once currentTimeView has been
     * looked up.
     */
    private void stopBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after the service connects and after a playlist is loaded or expanded.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Track info (group 6) needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            // set the title of the popup menu to the track name
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add the menu options
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio566873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If settings are now writable and a
     * request is pending, the storage permission step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            // we are back from the settings page where we ask for permission
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    requestWritePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Prev and next go to the service only when it is playing this
     * playlist; otherwise they move the local playlist's cursor and redraw, so the next play
     * starts from there.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over the activity's playlist and starts its current index, or 0
                    // when there is no playlist, as player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // pause playback
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // stop playback
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two modes, starting from the stored value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
    }

    /**
     * Decodes context menu choices: the group id is the action and the item id is the playlist
     * position. Groups 1 to 3 start the two-step permission flow for a sound, 4 shares, 6 shows
     * track info, and 11 to 19 download, play, pause, stop, rewind or delete. Every handled group
     * returns true even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the choice goes to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog starts
                    // the lookup from it.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // If settings are writable, the storage permission comes next; otherwise the settings
            // page comes first and onActivityResult picks the flow up again.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(1, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(2, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(3, itemId);
                    }
                    else
                    {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Falls back to the app name when the built text is empty.
                            String text = buildNowPlayingText(audioItem);
                            String shareText = (text.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Download, then play: the play intent is wrapped in a PendingIntent that fires once
            // the download finishes. Intents that differ only in extras count as equal for
            // PendingIntent matching. Each PendingIntent therefore gets its own IdGenerator.next()
            // value, so a later track's intent does not reuse an earlier one's extras.
            case 11:
                // download and then play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent names AudioService's PLAY action and carries the track
                        // index, player type 0, playlist id, manager action prefix and the title
                        // when it is non-empty, plus a PendingIntent wrapping the manager's load
                        // intent for this playlist file.
                        Intent playIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX", Audio566873_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566873_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A connected cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set to true carries the PendingIntent to the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Download only: done directly when the cache service is connected,
                        // otherwise through a DOWNLOAD intent with AUTOPLAY set to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs a connected cache service; there is no intent fallback.
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when this row is the current track of the playlist the
            // service holds; other rows do nothing.
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Rewind: for the current track the service seeks to 0 and the stored progress is
            // reset; for another track only the stored progress is reset, which needs a connected
            // cache service. The list redraws when either happened.
            case 18:
                // rewind to the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Delete goes to the connected cache service or, without one, out as a DELETE intent.
            case 19:
                // delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.audioapp.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.audioapp.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order of work: super, the music controls, the button listeners and the list, then saved
     * state, the launch intent and the playlist source, and finally volume, ads and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // wire up the Toolbar
        setToolbarTitle(R.string.Audio566873_activity_title);

        // inflate the music controls
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // listen for events on user controls
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size means changes to row content do not resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // restore saved state if this is a restart
        boolean showingInfo;
        // Restores the track info, progress and refresh state that onSaveInstanceState saved; a
        // lookup in progress also counts as showing info.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist.
        if (!Audio566873_PlaylistManager.isLoadingOrExpanding(this))
        {
            // check to see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566873_track_types, R.array.Audio566873_track_files);

            // Expandable playlists go through the manager; all others are built synchronously from
            // the resource arrays and shown at once.
            if (playlistExpandable)
            {
                // A visible or pending track info dialog passes an age limit of 0 instead of
                // 86400000 ms (24 hours) to loadPlaylist below.
                needRefreshAction = true;

                // load and then expand the playlist if the saved playlist has expired
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                // create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio566873/playlist_1006942_841869_566873";
                expander = expander.fromResources(this, R.array.Audio566873_track_files, R.array.Audio566873_track_titles,
                        R.array.Audio566873_track_descriptions, R.array.Audio566873_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The built playlist goes straight to refreshList, which may start playback if the
                // service is already connected.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start works out expandability here; a restart keeps the value restored
            // from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio566873_track_types,
                        R.array.Audio566873_track_files);
            }

            // Shows progress while an expansion started earlier is still running.
            if (Audio566873_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // allow the hardware control to adjust the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // remember the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Builds a managed dialog once per id. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK button or a cancel
     * clears showingTrackInfo.
     */
    @Override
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

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task and removes the dialog; the
                // listener acts only while a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Inflates the menu, pins share as an action with its icon or removes it, and keeps refresh
     * only when needRefreshAction is set; progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareShownAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its listener does not switch dialogs from this point on, and
     * drops the service reference; unbinding already happened in onStop.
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
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the list position before expanding; the repeat items
     * need a playlist and otherwise go to the superclass; stop sends the stop intent when a
     * service is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // Share text prefers the service's loaded track: its now-playing text unless that
                // is no_track, plus the uri when shareable. Without a loaded track it uses the
                // local current item, and when the text is still empty it names the app.
                String shareText = "";
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            // let the superclass process additional menu items
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and the current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. The info dialog has five sections (artist,
     * album, year, stream attributes and description), and each section's heading, line and text
     * are visible only when its value is non-empty. The progress dialog starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The fields are copied only while showingTrackInfo is set and the view has been
            // inflated.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // scroll to the saved position once the layout is done
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The saved offset is restored only in this branch, so a dialog without a
                        // description always starts at the top.
                        if (scrollView != null)
                        {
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The lookup depends on the item type: live streams read stream metadata, assets read
            // tags from the bundled file, and other tracks read tags from their uri.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // don't fetch twice for the same stream that failed before
                    if (differsFromLastBad(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                // remember a stream whose server could not be read
                                if (trackInfo == TrackInfo2.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // The task is kept in pendingTask so that the spinner's cancel and
                        // onDestroy can stop it.
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    // A stream that failed before opens the dialog at once with only the item's
                    // own fields.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener()
                {
                    @Override
                    public void onTagsRead(String title, String artist, String album, String year)
                    {
                        // The tags are written into the AudioItem itself before the dialog shows
                        // them.
                        item.artist = artist;
                        item.album = album;
                        item.year = year;
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset())
                {
                    // Assets lie in the playlist's folder. A lookup restored before the playlist
                    // is loaded again waits for it; the playlist receiver starts it then.
                    if (playlist == null)
                    {
                        return;
                    }
                    // read the metadata from the asset file
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try
                    {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder: folder "music" with
                        // uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens the
                        // uri as it is.
                        String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(afd);
                        return;
                    }
                    catch (IOException e)
                    {
                        // An IOException from openFd ends the lookup: the pending state is cleared
                        // and the spinner gives way to the no-metadata toast.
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
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Audio566873.this, R.string.error_no_meta_data, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track reads tags from its uri.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item, only the error toast is shown.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio566873.this, R.string.error_no_meta_data, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is prepared, checks the radio item that matches the stored mode in each
     * submenu; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null)
            {
                MenuItem subitem = shuffleModeSubmenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subitem = repeatModeSubmenu.findItem(selectedId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type passed by requestWritePermission. On a grant it calls
     * setRingtone with the stored position and type 1, 2 or 4; an empty result array, as when the
     * request is interrupted, counts as a denial. The pending state is cleared for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, SAVED
     * reloads with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            // expand a saved playlist or reload it if it has expired
            PlaylistStatus status = Audio566873_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Saves the dialog and playlist state that onCreate reads back, so key names must match on
     * both sides. The scroll offset is captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per visible span, registers the three local receivers that are not yet
     * registered, and draws the player area, which stays idle until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent audioIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
            // get a connection to the service
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the audio broadcast receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // register the ringtone broadcast receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // register the playlist manager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // initialize the UI
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters each receiver and sets it to null,
     * drops widget references and collapses the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio566873_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect from the audio service
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // unregister broadcast receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // release references to widgets
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch and leaves the controls' background unchanged; the text
     * color always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * reapply the stored modes, sync the service and redraw; NOT_LOADED falls back to expanding
     * from resources; an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // only switch the service over if it is playing our playlist or nothing at all
                boolean updateService = true;
                // Decided before playlist is replaced, so the comparison is with the old local
                // playlist: the service follows only when it holds nothing or the same playlist.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                // The modes are read before the swap and written onto the loaded playlist, so the
                // stored choices override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio566873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // reapply repeat/shuffle mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A track info lookup that waited for the playlist starts now.
                    if ((pendingItem != null) && (pendingTask == null))
                    {
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                    updateModeIcons();
                    // The EXPANDED path does not save here, because expandPlaylist already asks
                    // the manager to save after expanding.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    isLoggingEnabled();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlink();
                    }
                    isCacheStatusShown();
                }
                return;
            }
            if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED leads to expanding from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio566873_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A track info lookup that waited for the playlist starts now.
                    if ((pendingItem != null) && (pendingTask == null))
                    {
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheStatusShown();
                }
                // The progress from expandPlaylist ends here, whether or not a playlist came back.
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts pass this test; PLAYLIST_SAVED is ignored.
            if (!"com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.vendor.samo_zaein.Audio566873.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.example.vendor.samo_zaein.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheStatusShown();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist, then updates the
     * controls for each action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
                intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button and sets progress to
                    // zero; Stopped resets and blanks a real title; Playing redraws everything,
                    // which restarts the progress loop; Paused starts the blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }

            if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldShowNowPlaying();
                String trackTitle = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A real text that arrives while the service is stopped
                // and a title such as "Song" is showing blanks the title instead.
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }

            // Only ERROR reaches this block; TRACK_CHANGED is ignored.
            if (!"com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action))
            {
                // display the error message if any in the status text
                String errorMessage = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache state of every track in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio566873 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service, stale playing states are also corrected and the current track's
                // state is taken from the service.
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Tracks count as current only while the service is playing this playlist.
                    AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentAudioItem);

                            // ensure that the track's cache status is consistent with the file
                            if (activity.audioCacheService.hasEntry(audioItemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                                // A downloaded flag survives only while caching is enabled and the
                                // file is on disk; a flagged track whose file was deleted loses
                                // the flag and marks the list as changed.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.isCachedFile(cacheItem.uri)))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag back if
                                    // the file exists, and otherwise drops to NONE.
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.uri))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(audioItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when auto-download is on and
                                // the item is cacheable and not live.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrent))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // if we are currently playing, sync the streaming or playing state
                            if (playingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState cacheState;
                                // For the current track, playing maps to STREAMING or PLAYING and
                                // paused maps to PAUSED; a stopped service leaves the entry as it
                                // is.
                                if (activity.audioService.isPlaying())
                                {
                                    cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(audioItemUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled; entries that are already consistent are skipped without marking
                    // a change.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(audioItemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUri);
                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.uri))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(audioItemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.uri))
                                    {
                                        activity.audioCacheService.setDownloadedFlag(audioItemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or a run with no changes skips the redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
