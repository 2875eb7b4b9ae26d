/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and a seek bar, all driving a separate playback service that the activity binds
 * in onStart and unbinds in onStop. The playlist is either built straight from resource arrays or,
 * when it needs expanding, loaded, expanded and saved by a playlist manager service whose answers
 * return as local broadcasts to PlaylistManagerReceiver. Playback changes flow the other way, as
 * service broadcasts to AudioServiceReceiver, which redraws the title, time labels, buttons and
 * the blinking paused time. Shuffle and repeat choices live in shared preferences and are pushed
 * into both this activity's playlist and the service's. Per-track long-press actions start an
 * asynchronous track info lookup, set a track as a sound after permission steps, share it, or
 * drive cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio566881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is showing and onPrepareDialog scrolls back to it, so a recreated dialog
     * keeps its place in a long description. showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata lookup failed. onPrepareDialog compares against
     * it through isNewHtml and, on a match, opens the dialog at once without starting another
     * stream lookup. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; showTrackInfo sets it and the dialog's
     * OK and cancel listeners clear it. When onCreate restores it as true, the playlist file is
     * loaded with a max age of zero, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo text fields hold what onPrepareDialog puts into the track info dialog.
     * showTrackInfo fills them, onSaveInstanceState and onCreate carry them across recreation, and
     * any field that is null or empty hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Playlist shown in the list. It can be a separate instance from the service's playlist for
     * the same tracks; onServiceConnected replaces it with the service's instance when
     * isSamePlaylist holds, so the current index and state the service keeps are the ones
     * displayed.
     */
    private Playlist playlist;
    private Audio566881.PlaylistManagerReceiver playlistReceiver;
    private Audio566881.AudioServiceReceiver audioServiceReceiver;
    private Audio566881.SetRingtoneReceiver ringtoneReceiver;
    private Audio566881.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Playback service taken from the binder when the connection comes up and set to null in
     * onDestroy. Disconnection clears only serviceBound, so callers test this field for null
     * before each use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheRefresher cacheRefresher;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. Several
     * places compare it with the no_track string to decide whether the title may be replaced, and
     * it is saved so onCreate can put the same text back.
     */
    private String statusText;
    /**
     * Track whose info lookup is requested or running. It is saved as a parcelable, so after
     * recreation onCreate treats a lookup as in progress, and the progress dialog or the playlist
     * receiver starts it again.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it together with pendingItem when a result arrives. A non-null
     * pendingItem with a null task means a lookup is waiting to be started.
     */
    TrackInfoTask pendingTask;
    /**
     * When true and no autoplay track is set, the connect handler and refreshAdapter start track 0
     * and then clear it; onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands out a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
     * once and resets it to -1, even when refreshAdapter decides not to play.
     */
    private int autoPlayTrack;
    /**
     * Refresh action item, null until onCreateOptionsMenu keeps it and null again when the refresh
     * action is removed. startRefreshProgress and stopRefreshProgress expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the options menu existed. onCreateOptionsMenu
     * replays startRefreshProgress when it is set, and it survives recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Only then is the
     * playlist loaded from the manager's JSON file in onCreate, saved in onStop, and reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it from the expandable
     * check and onSaveInstanceState keeps it.
     */
    private boolean needRefresh;
    /**
     * Request code 1, 2 or 3 for ringtone, notification or alarm, with the track index in
     * pendingTrackIndex. Both are -1 when no permission request is outstanding.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceBinding
     * marks a bindService call that was made. onStop unbinds when either is set, so a binding that
     * never connected is still released, and onStart skips binding while either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Accent color, -1 until onCreate reads it; passed to AppInfo.getAppName when the share text
     * falls back to the app name.
     */
    int themeColor;
    private Toast toast;
    private int swatchColor;
    /**
     * Colors applied to the player controls; both start at the same fixed value and are replaced
     * by applyThemeColors. The shuffle and repeat indicators use the pair to show their on and off
     * states.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * Switches for the long-press entries and the toolbar share action. onCreateItemContextMenu
     * and onContextItemSelected test the same switch, so an entry that is not offered is also not
     * acted on.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick, so the
     * time label alternates between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity. showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler;
    /**
     * Self-rescheduling task that moves the seek bar and the current time label once per second
     * while the service plays.
     */
    private Runnable progressUpdater;
    private BlinkTimer blinker;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Display rotation read in onCreate, -1 before that.
     */
    private int displayRotation;
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created by the static initializer and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean initialized;

    /**
     * Sets the -1 sentinels meaning none (theme color, pending permission request, autoplay track,
     * rotation), turns every menu switch on, and builds the two service connections and the two UI
     * runnables that later lifecycle methods reuse.
     */
    public Audio566881() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // Runs when the playback service binding comes up. It takes the service, redraws the
            // player, resumes blinking if the service is paused on this playlist, then reconciles
            // playlists: a service already holding the same tracks wins, a service with none or an
            // empty list receives this one. Last it plays the autoplay track if any and redraws
            // the shuffle and repeat indicators from preferences.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service; get() gives the instance whose
                // methods the rest of the activity calls directly.
                Audio566881.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio566881.this.serviceBound = true;
                // The redraw happens before the playlist swap below, so the seek bar and buttons
                // reflect the service's state straight away.
                Audio566881.this.refreshPlaybackUi();
                if (Audio566881.this.audioService != null && Audio566881.this.isPlayingCurrentPlaylist() && Audio566881.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio566881.this.blinker != null) {
                    Audio566881.this.blinker.start();
                }

                Playlist servicePlaylist;
                if (Audio566881.this.playlist != null && Audio566881.this.audioService != null) {
                    servicePlaylist = Audio566881.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance keeps its current index and playback
                        // state in the list; a service holding a different non-empty playlist is
                        // left untouched here.
                        if (Audio566881.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio566881.this.playlist = servicePlaylist;
                            // Start position 0 and auto resume off mean the next play request
                            // starts at the beginning of a track instead of resuming.
                            Audio566881.this.audioService.startPosition = 0;
                            Audio566881.this.audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio566881.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it is given this
                        // activity's playlist.
                        Audio566881.this.audioService.setPlaylist(Audio566881.this.playlist);
                        Audio566881.this.audioService.startPosition = 0;
                        Audio566881.this.audioService.setAutoResume(false);
                    }

                    // An autoplay request takes precedence over refreshPending; either way both
                    // are cleared so the track starts only once.
                    if (Audio566881.this.autoPlayTrack >= 0) {
                        Audio566881.this.playTrack(Audio566881.this.autoPlayTrack);
                        Audio566881.this.autoPlayTrack = -1;
                        Audio566881.this.refreshPending = false;
                    } else if (Audio566881.this.refreshPending) {
                        Audio566881.this.playTrack(0);
                        Audio566881.this.refreshPending = false;
                    }
                }

                // getShuffleMode and getRepeatMode read the stored preferences first, so the
                // indicators show the saved choice even if the service's playlist holds another
                // value.
                Audio566881.this.updateShuffleIndicator(Audio566881.this.getShuffleMode());
                Audio566881.this.updateRepeatIndicator(Audio566881.this.getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio566881.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Stores the cache service, marks it bound, and calls setCurrentFile and then
            // mergeCache with the two file names shown, in that order.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio566881.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio566881.this.cacheBound = true;
                Audio566881.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio566881.this.audioCacheService.mergeCache("Audio566881_cache.dat");
            }

            // Clears the bound flag and the refresher; audioCacheService keeps its old reference.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio566881.this.cacheBound = false;
                Audio566881.this.cacheRefresher = null;
            }
        };
        // Toggles the current time label to make it blink while paused.
        this.blinker = new BlinkTimer(new Runnable() {
            // Each tick shows or hides the current time label and flips blinkVisible for the next
            // tick; nothing happens before the label has been looked up.
            @Override
            public final void run() {
                if (Audio566881.this.currentTimeView != null) {
                    if (Audio566881.this.blinkVisible) {
                        Audio566881.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio566881.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio566881.this.blinkVisible = !Audio566881.this.blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            // Reads the service position, moves the seek bar and label, and posts itself again one
            // second later while the service still plays. Once playback stops or pauses the chain
            // ends, and refreshPlaybackUi starts a new one.
            @Override
            public final void run() {
                if (Audio566881.this.audioService != null && Audio566881.this.seekBar != null) {
                    int pos = Audio566881.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00;
                    // other positions go through TimeFormat.format, the same formatter used for
                    // the total time.
                    if (pos != -1) {
                        Audio566881.this.seekBar.setProgress(pos);
                        String durationString = TimeFormat.format(pos);
                        Audio566881.this.setCurrentTime(durationString);
                    } else {
                        Audio566881.this.seekBar.setProgress(pos);
                        Audio566881.this.setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing is what ends the loop on pause or stop.
                    if (Audio566881.this.audioService.isPlaying()) {
                        Audio566881.this.seekBar.postDelayed(Audio566881.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Builds the share text for an item. A title is followed by album, artist and year in
     * parentheses, only those present and comma separated; a shareable URL is appended after a
     * space. With title "Song", no album, artist "Band" and year "1999" the text before the URL is
     * "Song (Band, 1999)". An item without a title uses its uri alone, and the result is wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No parentheses are added when album, artist and year are all empty, so the title
                // stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // hasShareableUrl decides whether the uri is appended; the title is never empty
                // here, so a space always separates it from the uri.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    description = title + item.uri;
                } else {
                    description = title;
                }
            } else {
                // Without a title the uri is used as is; a null or empty uri leaves the
                // description empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, still yields the listening_to text with
        // an empty argument, so callers always get a non-null string.
        return this.getString(com.selvario.kou.samo_zaein.R.string.listening_to, new Object[]{description});
    }

    /**
     * Storage permission step for setting a sound, reached once system settings can be written. It
     * records the request so the dialog and the permission callback can read it, then either asks
     * for storage write permission or, if it is already held, calls setAsSound right away and
     * clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 for a granted permission, so any other value means the
        // permission must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform advises explaining the request, a confirm dialog comes first; its
            // OK button issues the system request with the stored request code, while Cancel, any
            // other button or dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.selvario.kou.samo_zaein.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566881.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio566881.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio566881.this.pendingRequestCode = -1;
                                Audio566881.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Audio566881.this.pendingRequestCode = -1;
                                Audio566881.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio566881.this.pendingRequestCode = -1;
                        Audio566881.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code 1, 2 or 3 comes back to onRequestPermissionsResult, which maps
                // it to a sound type in the same way as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Request codes map to sound types: 1 to 1, 2 to 2, and 3 to 4, the value
            // getSoundTypeName names as the alarm sound.
            switch(requestCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            // The pair is cleared here only on the granted path; while a request is out it stays
            // set for the callbacks.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing how old the
     * file may be. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second makes the receiver expand the playlist instead.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent load = new Intent("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.LOAD", null, this, Audio566881_PlaylistManager.class);
        load.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566881_playlist.json");
        load.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(load);
    }

    /**
     * Finishes a track info lookup. It clears the pending task and item at once, so a recreated
     * activity does not start the lookup again, then posts the dialog work: the progress dialog is
     * removed, the text fields are filled, and dialog 2 is shown for onPrepareDialog to lay out.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards dialog 3 rather than only dismissing it, so the next
                    // lookup builds a fresh progress dialog.
                    Audio566881.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by identity and means no stream figures; in
                    // that case the title is the item's own and the stream status text is empty,
                    // which hides its section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, then the song, for example "Radio", an empty line, "Some
                        // Song"; otherwise the item title alone.
                        Audio566881.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // Five lines, one per resource string: online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        Audio566881.this.trackInfoShoutcast = Audio566881.this.getString(info.status != 0 ? com.selvario.kou.samo_zaein.R.string.metadata_status_online : com.selvario.kou.samo_zaein.R.string.metadata_status_offline) + lineSeparator + Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio566881.this.trackInfoTitle = item.title;
                        Audio566881.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are the item's tags, which the tags listener fills in
                    // for an asset or a remote file; a live stream has none.
                    Audio566881.this.trackInfoArtist = item.artist;
                    Audio566881.this.trackInfoAlbum = item.album;
                    Audio566881.this.trackInfoYear = item.year;
                    Audio566881.this.trackInfoDescription = item.description;
                    // A new result starts the dialog at the top instead of at the previous track's
                    // scroll offset.
                    Audio566881.this.trackInfoScrollY = 0;
                    Audio566881.this.showingTrackInfo = true;
                    Audio566881.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * False for a null uri and for the uri whose lookup failed last, so onPrepareDialog does not
     * ask again about a stream already found to have no metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, so a service playing another playlist still shows play here. The
     * buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Settings permission step, used when the app may not write system settings yet. After the
     * user agrees it opens the platform's write-settings screen for this package with request code
     * 50; onActivityResult then checks again and continues with setSoundWithPermission using the
     * stored request code and track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(com.selvario.kou.samo_zaein.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Cancel, any other button and dismissing the dialog all drop the pending
                    // request, so onActivityResult has nothing to resume.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio566881.this.pendingRequestCode = -1;
                        Audio566881.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionIntent.setData(Uri.parse("package:com.selvario.kou.samo_zaein"));
                        Audio566881.this.startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        Audio566881.this.pendingRequestCode = -1;
                        Audio566881.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio566881.this.pendingRequestCode = -1;
                Audio566881.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * primaryColor -1 means the tint comes from the toolbar theme's control color. If that theme
     * attribute resolves to 0, the previous activeTint is kept. The shuffle and repeat indicators
     * take inactiveTint, which is the theme's indicator color or activeTint when there is none. All
     * other controls take activeTint.
     */
    private void applyThemeColors(int primaryColor) {
        int themeId;
        if (primaryColor == -1) {
            themeId = ThemeAttrs.getResourceId(this, com.selvario.kou.samo_zaein.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, themeId));
                this.activeTint = primaryColor;
            }
        } else {
            this.activeTint = primaryColor;
        }

        this.inactiveTint = this.activeTint;
        // The indicator tint is derived after activeTint is settled, because getInactiveColor
        // receives activeTint as its fallback.
        themeId = ThemeAttrs.getResourceId(this, com.selvario.kou.samo_zaein.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, themeId), this.activeTint);
        }

        // The same tint goes to play, pause, previous, next, the title and both time labels; the
        // shuffle and repeat indicators start in inactiveTint, and their update methods switch
        // them to activeTint when a mode is on.
        ImageView imageView;
        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView view;
        view = this.findViewById(com.selvario.kou.samo_zaein.R.id.track_title);
        if (view != null) {
            view.setTextColor(this.activeTint);
        }

        view = this.findViewById(com.selvario.kou.samo_zaein.R.id.time_current);
        if (view != null) {
            view.setTextColor(this.activeTint);
        }

        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(com.selvario.kou.samo_zaein.R.id.time_total);
        if (view != null) {
            view.setTextColor(this.activeTint);
        }

    }

    /**
     * Checks run in order, each failure ending in a toast: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be a live stream, and a
     * ringtone (type 1) needs a phone-capable device. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type; its outcome returns as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // getExternalStorageState returns "mounted" when storage is present with read and write
        // access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.selvario.kou.samo_zaein.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (this.isCellular() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(com.selvario.kou.samo_zaein.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; the cached reference is reused on later calls.
     */
    private void setTotalTime(String durationString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(com.selvario.kou.samo_zaein.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(durationString);
        }

    }

    /**
     * Starts the track at a list position. It moves this playlist's cursor, reads the item from
     * the adapter at the same position, hands the playlist to the service and sends the play
     * action with the index. Nothing is sent if the adapter or service is absent or the position
     * has no item, though the cursor has already moved.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The intent names the service's own class and play action, so the command reaches the
            // running service instance.
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service's now-playing text instead of keeping the old one.
            this.trackTitleView = null;
            // Starting the service makes it run; binding with the same intent lets
            // onServiceConnected redraw once it connects, while an existing binding is redrawn
            // right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Like setTotalTime, but this is also the label the blink timer hides and shows, so its
     * visibility is restored by resetBlink.
     */
    private void setCurrentTime(String durationString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(com.selvario.kou.samo_zaein.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(durationString);
        }

    }

    /**
     * Returns "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound type values 1, 2 and 4 to their display names; every caller in this class
     * passes one of these, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int descr;
        switch(type) {
            case 1:
                descr = com.selvario.kou.samo_zaein.R.string.ringtone;
                break;
            case 2:
                descr = com.selvario.kou.samo_zaein.R.string.notification_sound;
                break;
            case 4:
                descr = com.selvario.kou.samo_zaein.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(descr);
    }

    /**
     * statusText is set before the view lookup, so the text is saved and compared even when the
     * title view is not there yet.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(com.selvario.kou.samo_zaein.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A
     * placeholder playlist with the asset path, current modes and owning class is registered as
     * the manager's current playlist first, then the intent carries the resource array ids and
     * asks for a save afterwards. The refresh spinner starts, and PLAYLIST_EXPANDED or ERROR in
     * the receiver stops it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio566881_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio566881/playlist_1006942_841869_566881";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist tempPlaylist = expander.build();
        // The manager takes the playlist through this static setter, not through the intent, so it
        // must be set before startService.
        Audio566881_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", com.selvario.kou.samo_zaein.R.array.Audio566881_track_files);
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", com.selvario.kou.samo_zaein.R.array.Audio566881_track_titles);
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selvario.kou.samo_zaein.R.array.Audio566881_track_descriptions);
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selvario.kou.samo_zaein.R.array.Audio566881_track_types);
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566881_playlist.json");
        expand.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expand);
        this.startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and updating it
     * afterwards. It then scrolls to the row saved by savePlaylistPosition and, once the service
     * is connected, consumes any autoplay or refresh request.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.selvario.kou.samo_zaein.R.layout.audio_list_row_audio566881));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is the activity's own preferences file, separate from the shared file
            // used for the modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean isSame;
                if (this.autoPlayTrack >= 0) {
                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist; a playing service is left alone, and one paused on these same
                    // tracks keeps its paused track. For example, autoplay track 2 with the
                    // service paused on this playlist does not start track 2.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The request is consumed whether or not it played, so it never fires twice.
                    this.autoPlayTrack = -1;
                    this.refreshPending = false;
                } else if (this.refreshPending) {
                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(0);
                    }

                    this.refreshPending = false;
                }
            }

        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.selvario.kou.samo_zaein.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read first, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a name that is not a constant. The fallbacks to the playlist,
     * the service and OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL draws with inactiveTint and SHUFFLE with activeTint, so the two modes differ only
     * by color. Only SEQUENTIAL and unlisted values reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                // SHUFFLE leaves the drawable as it is and only changes the tint.
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere: this playlist, the service's playlist, the indicator, the
     * preferences, and then an optional toast. This playlist is shuffled first so the check below
     * can see whether the service holds the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only SHUFFLE calls shuffle(); SEQUENTIAL sets the mode field alone.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is only shuffled again if it is not the one shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning, so the next getShuffleMode reads
                // the new value.
                edit.commit();
            }
        }

        // Menu choices pass null and change the mode silently; indicator taps pass a message that
        // is shown as a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveTint, ONE_TRACK the repeat-one icon, and ALL_TRACKS
     * the plain icon, both ending in activeTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, com.selvario.kou.samo_zaein.R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(com.selvario.kou.samo_zaein.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service directly, while shuffle goes through the service's
     * playlist; this playlist, the indicator and the stored preference follow, then an optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
    private void applyPlaylistState(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureInitialized is called before the two comparisons below.
                Playlist.ensureInitialized();
                // When the service's playlist already matches the displayed one, only the playback
                // state is copied. When it is a different playlist altogether, the method returns
                // and the service keeps its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the track the service
                    // is actually on; otherwise the current item is looked up in the loaded list
                    // by item and then by uri. Example: index 3 holding another track than the
                    // current one leads to indexOf and, failing that, indexOfUri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's cursor
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Reached whenever the service has a playlist and the method did not return early.
                loadedPlaylist.playbackState = this.audioService.getState();
            }

            // The service receives the loaded list even when it had no playlist at all.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // True if the cached copy for the given uri exists on disk.
    static boolean isCachedFile(Audio566881 activity, String uri) {
        // False when there is no cache service or the uri is null or empty.
        return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Resets the seek bar and the current time to the start, looking the bar up again if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(com.selvario.kou.samo_zaein.R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row (0 when there is none) and, with a playlist, its playback
     * state name and current index in the activity's own preferences. onPause and the refresh
     * action call it; refreshAdapter reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    /**
     * True only with a connected service whose playlist is the same playlist as the displayed one;
     * the receivers and buttons use it to decide whether service events and commands apply to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True if no telephony service is returned or the device reports a phone type other than none;
     * this decides whether ringtone entries are offered and accepted.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; with no menu yet the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * The pending flag is cleared even without a menu item, so a menu built later does not start a
     * spinner that is no longer wanted.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Brings the player area in line with the service. The seek bar is looked up anew each time
     * because onStop drops it. If the service holds this playlist the bar is enabled, sized to the
     * track, positioned and given a seek listener; otherwise every control returns to its idle
     * state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(com.selvario.kou.samo_zaein.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before a track is loaded, duration and position are not read, so only the
                // progress is reset.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text yet, or the
                    // no_track placeholder, so a text set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.selvario.kou.samo_zaein.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String durationString;
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        durationString = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        durationString = "0:00";
                    }

                    this.setCurrentTime(durationString);
                    // The same variable is reused for the total time; -1 from getDuration leaves
                    // 0:00.
                    durationString = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        durationString = TimeFormat.format(duration);
                    }

                    this.setTotalTime(durationString);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second progress loop while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only changes made by the user are handled. They seek the service when it holds
                // this playlist; the label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio566881.this.audioService != null) {
                            if (Audio566881.this.isPlayingCurrentPlaylist()) {
                                Audio566881.this.audioService.seekTo(progress);
                            }

                            String durationString = TimeFormat.format(progress);
                            Audio566881.this.setCurrentTime(durationString);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Without a service on this playlist the bar is disabled and cleared, play is
                // shown, both times read 0:00, the title shows no_track, blinking stops and the
                // list redraws.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(com.selvario.kou.samo_zaein.R.string.no_track));
                this.resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Registers the current playlist with the manager before asking it to save, since the manager
     * reads the playlist from its static holder and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.action.SAVE", null, this, Audio566881_PlaylistManager.class);
        saveIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566881_playlist.json");
        Audio566881_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stopping the timer could leave the label in its hidden phase, so the label is made visible
     * again; nothing happens before the label has been looked up.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track position and its
     * group id names the action, which is how onContextItemSelected recovers both. The track info
     * entry needs a real item; ringtone needs its switch and a phone-capable device; notification,
     * alarm and share need only their switches.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.selvario.kou.samo_zaein.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.selvario.kou.samo_zaein.R.string.audio_context_menu_title);
            }

            if (this.showRingtoneOption && this.isCellular()) {
                menu.add(1, position, 0, com.selvario.kou.samo_zaein.R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, com.selvario.kou.samo_zaein.R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, com.selvario.kou.samo_zaein.R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, com.selvario.kou.samo_zaein.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.selvario.kou.samo_zaein.R.string.Audio566881_activity_title);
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
        return this.getResources().getStringArray(com.selvario.kou.samo_zaein.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parent checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
     * request is stored, it continues with the storage permission step; otherwise the stored
     * request is dropped. Every result is then passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop act only when a service is connected;
     * previous and next go to the service when it holds this playlist and otherwise only move this
     * list's cursor; the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            RecyclerView.Adapter adapter;
            if (id == com.selvario.kou.samo_zaein.R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist before the play command, so pressing play
                    // switches it to these tracks; the index is the current one, or 0 without a
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    // Without the service on this playlist only the displayed cursor moves and the
                    // list redraws; nothing plays.
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.indicator_shuffle) {
                // Any shuffle mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.selvario.kou.samo_zaein.R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.selvario.kou.samo_zaein.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.selvario.kou.samo_zaein.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch(this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.selvario.kou.samo_zaein.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.selvario.kou.samo_zaein.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.selvario.kou.samo_zaein.R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Handles long-press entries. The item id is the track position and the group id the action: 1
     * to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14 and 15 play,
     * 16 to 19 pause, stop, reset progress and delete the cached copy. Unknown groups and item id
     * -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent shareIntent;
            AudioItem audioItem;
            String itemTitle;
            switch(item.getGroupId()) {
                // Groups 1 to 3 go through the settings permission first when system settings
                // cannot be written, else straight to the storage permission step; both keep the
                // group as the request code.
                case 1:
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(id);
                            // The describeItem text becomes the shared text; the app-name fallback
                            // applies only if it comes back empty.
                            if (selectedItem != null) {
                                String itemDescription = this.describeItem(selectedItem);
                                itemTitle = itemDescription;
                                if (itemDescription.length() == 0) {
                                    itemTitle = this.getString(com.selvario.kou.samo_zaein.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", itemTitle);
                            } else {
                                Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
                // lookup for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when the download finishes.
                // The play command is wrapped in a PendingIntent handed to the cache service,
                // together with the playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the playlist file.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct from each other and from earlier ones, since intents
                            // differing only in extras would otherwise resolve to the same
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = this.playlist;
                            itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX", Audio566881_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio566881_PlaylistManager.createLoadIntent(this, "Audio566881_playlist.json");
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // A connected cache service is called directly; otherwise the same
                                // download is requested by intent with AUTOPLAY set.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent intent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", true);
                                    intent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY_INTENT", playPending);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            // A null PendingIntent ends with an error toast, and the entry still
                            // counts as handled.
                            Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only, without autoplay: a direct call on a connected cache service,
                // else a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            shareIntent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", false);
                            this.startService(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the cache service to be connected; there is no intent path for
                // it.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups play the track from its start through playTrack.
                case 14:
                case 15:
                    this.playTrack(id);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one; start position and auto resume are reset first.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        shareIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        shareIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    break;
                // Resets the chosen track's progress to 0: the service's current track of this
                // playlist is also sought to the start, while any other track only has its stored
                // cache progress reset, which needs the cache service. The list redraws when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isHandled = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.uriAt(id), 0);
                            }

                            isHandled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.uriAt(id), 0);
                            isHandled = true;
                        }

                        if (isHandled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through a connected cache service or by a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            }

                            shareIntent = new Intent("com.selvario.kou.samo_zaein.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                            this.startService(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups whose conditions fail break out of the switch and reach this line too, so the
            // menu click counts as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in this order: controls inflated and wired, list prepared, saved state
     * restored, autoplay request read, then the playlist obtained. If the manager is idle an
     * expandable playlist is loaded from its file and a plain one is built from resources at once;
     * if it is busy the receiver delivers it later. Ads, rotation and control colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.selvario.kou.samo_zaein.R.string.Audio566881_activity_title);
        ViewStub stub = this.findViewById(com.selvario.kou.samo_zaein.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.selvario.kou.samo_zaein.R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = this.findViewById(com.selvario.kou.samo_zaein.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list must exist in the layout, since later code calls its adapter methods without
        // null checks.
        this.recyclerView = this.findViewById(com.selvario.kou.samo_zaein.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAccentColor(this);
        }

        boolean loadingInfo = false;
        // Restores the track info state, status text and refresh flags; a saved pendingItem marks
        // a lookup that has to resume.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                loadingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is a track index to start once the service and playlist are both present;
        // -1 means none.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;
        // Loading starts only when the manager is idle, so a rotation during a load or expand does
        // not start a second one.
        if (!Audio566881_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.selvario.kou.samo_zaein.R.array.Audio566881_track_types, com.selvario.kou.samo_zaein.R.array.Audio566881_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Files older than one day (86,400,000 ms) count as too old; with the info dialog
                // up or a lookup pending, zero is passed instead.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || loadingInfo) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylistFile(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built straight from the resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio566881/playlist_1006942_841869_566881";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, com.selvario.kou.samo_zaein.R.array.Audio566881_track_files, com.selvario.kou.samo_zaein.R.array.Audio566881_track_titles, com.selvario.kou.samo_zaein.R.array.Audio566881_track_descriptions, com.selvario.kou.samo_zaein.R.array.Audio566881_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.selvario.kou.samo_zaein.R.array.Audio566881_track_types, com.selvario.kou.samo_zaein.R.array.Audio566881_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio566881_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.selvario.kou.samo_zaein.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme; onToolbarSwatchReady applies its own
        // color later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * OK and cancel both clear showingTrackInfo. Dialog 3 is the indeterminate progress shown
     * during a lookup; cancelling it stops a running task and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.selvario.kou.samo_zaein.R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(com.selvario.kou.samo_zaein.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio566881.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio566881.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.selvario.kou.samo_zaein.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and removed together with the item;
                        // with no task the dialog just closes.
                        if (Audio566881.this.pendingTask != null) {
                            Audio566881.this.pendingTask.cancel(true);
                            Audio566881.this.pendingTask = null;
                            Audio566881.this.pendingItem = null;
                            Audio566881.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu and trims it: the share action is shown as an icon or removed, and
     * the refresh item is kept only when needRefresh is set, in which case a spinner requested
     * earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.selvario.kou.samo_zaein.R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.showShareAction) {
            shareMenuItem = menu.findItem(com.selvario.kou.samo_zaein.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.selvario.kou.samo_zaein.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.selvario.kou.samo_zaein.R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(com.selvario.kou.samo_zaein.R.id.refresh);
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.selvario.kou.samo_zaein.R.id.refresh);
        }

        // The base class receives the already inflated menu through its own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(com.selvario.kou.samo_zaein.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, forgets the pending item and the service, and stops the blink
     * timer before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        // The blink timer reposts itself on the main thread until it is stopped.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Items that leave handled false, such as the shuffle choices, also
     * go to the base class and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case com.selvario.kou.samo_zaein.R.id.goto_current_track:
                Toast.makeText(this, com.selvario.kou.samo_zaein.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.selvario.kou.samo_zaein.R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it when the new list arrives.
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.selvario.kou.samo_zaein.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.selvario.kou.samo_zaein.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.selvario.kou.samo_zaein.R.id.repeat_mode_single:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.selvario.kou.samo_zaein.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.selvario.kou.samo_zaein.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.selvario.kou.samo_zaein.R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            // Share text comes from, in order: the service's now-playing text plus a shareable uri
            // when a track is loaded; else the displayed playlist's current item through
            // describeItem; else the app name.
            case com.selvario.kou.samo_zaein.R.id.share:
                String shareSubject = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.selvario.kou.samo_zaein.R.string.no_track))) {
                        shareSubject = this.getString(com.selvario.kou.samo_zaein.R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUrl()) {
                        if (shareSubject.length() > 0) {
                            shareSubject = shareSubject + " ";
                        }

                        shareSubject = shareSubject + shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareSubject = this.describeItem(this.playlist.getCurrentItem());
                }

                if (shareSubject.length() == 0) {
                    shareSubject = this.getString(com.selvario.kou.samo_zaein.R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareSubject);
                this.startActivity(shareIntent);
                handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3. In dialog 2
     * each of artist, album, year, stream status and description shows its heading, divider and
     * text only when its field is not empty; an empty title becomes track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        View lineView;
        View headingView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.title_text);
                if (view != null) {
                    String titleText;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(com.selvario.kou.samo_zaein.R.string.track_has_no_title);
                    }

                    view.setText(titleText);
                }

                headingView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.artist_line);
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.album_heading);
                lineView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.album_line);
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.year_heading);
                lineView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.year_line);
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.shoutcast_line);
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.description_heading);
                lineView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.description_line);
                view = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when scrollTo can reach the saved offset.
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio566881.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup by track kind: live streams read stream metadata, other tracks
            // read their tags. With no pending item the progress dialog is closed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed is not asked again; the dialog opens with
                    // the item's own details only.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                // A lookup that fails reports TrackInfo2.empty(), and the stream's
                                // uri becomes the last failed one.
                                if (info == TrackInfo2.empty()) {
                                    this.onMetadataFailed(item.uri);
                                    return;
                                }
                                Audio566881.this.showTrackInfo(item, info);
                            }

                            public final void onMetadataFailed(String html) {
                                Audio566881.this.lastBadHtml = html;
                                Audio566881.this.showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        // The task is stored before execute so the progress dialog's cancel can
                        // stop it.
                        MetadataTask streamMetadataTask = new MetadataTask(listener);
                        this.pendingTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Tags read from an asset or remote file replace the item's artist, album and
                    // year; showTrackInfo then gets TrackInfo2.empty() because there are no stream
                    // figures.
                    TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener() {
                        @Override
                        public final void onTagsRead(String title, String artist, String album, String year) {
                            // The file's tags go on the item, where showTrackInfo reads artist,
                            // album and year; the title stays the playlist's.
                            item.artist = artist;
                            item.album = album;
                            item.year = year;
                            Audio566881.this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    if (item.isAsset()) {
                        // Assets lie in the playlist's folder. A lookup restored before the
                        // playlist is loaded again waits for it; the playlist receiver starts it.
                        if (this.playlist == null) {
                            return;
                        }
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.pendingTask = assetMetadataTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                // With folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; a null or empty folder leaves the uri alone.
                                uri = folder + "/" + uri;
                            }

                            assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // openFd throws an IOException for an asset that is absent or stored
                            // compressed; the lookup is then abandoned and the dialog shows the
                            // item without tags.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio566881.this.showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their uri by StreamMetadataTask.
                        StreamMetadataTask remoteMetadataTask = new StreamMetadataTask(listener);
                        this.pendingTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Removal is posted so it happens after this prepare call has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio566881.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries for the stored modes; anything other than SEQUENTIAL checks
     * shuffle on, and anything other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleSubMenu = null;
        MenuItem shuffleMenuItem = menu.findItem(com.selvario.kou.samo_zaein.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                shuffleMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.selvario.kou.samo_zaein.R.id.shuffle_mode_off : com.selvario.kou.samo_zaein.R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        shuffleMenuItem = null;
        MenuItem repeatMenuItem = menu.findItem(com.selvario.kou.samo_zaein.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int modeItemId = com.selvario.kou.samo_zaein.R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        modeItemId = com.selvario.kou.samo_zaein.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = com.selvario.kou.samo_zaein.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                shuffleMenuItem = repeatSubMenu.findItem(modeItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step: request codes 1, 2 and 3 set the pending track as
     * ringtone, notification or alarm sound (types 1, 2 and 4) when the first result is granted,
     * which is 0. The pending pair is cleared afterwards in every case, including denial and empty
     * results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, ad state is reset and the
     * manager's status chooses the work: EXPANDED re-expands from resources, SAVED reloads the
     * file with a one-day max age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio566881_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state so onCreate can rebuild them. The scroll offset is written
     * only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.selvario.kou.samo_zaein.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the playback service unless a binding exists or is under way,
     * registers the three local receivers each only once, and redraws the player area. onStop
     * undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with player type 0 serves as the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Service broadcasts for state, now-playing text, position, track change and errors all go
        // to AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio566881.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio566881.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error go to
        // PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio566881.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Redrawn here before the service connects, so the controls start in their idle state;
        // onServiceConnected redraws again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, drops the cached seek bar and title views so
     * the next start looks them up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio566881_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; the primary color is passed
     * on so the control tints follow the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = this.findViewById(com.selvario.kou.samo_zaein.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.selvario.kou.samo_zaein.R.layout.audio_main);
    }

    static {
        parentChecker = new AndromoActivity.ParentChecker();
        initialized = true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    // Brings the cache service's per-track states in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the background pass reads.
         */
        Audio566881 activity;

        /**
         * Runs off the main thread over every track in the displayed playlist and brings each
         * cache entry in line with disk and playback. Downloaded flags are cleared when caching is
         * off or the file is gone, DOWNLOADED entries gain the flag or fall back to NONE, queued
         * files are fetched when auto download is on, and stale playing states become STOPPED.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean cacheChanged = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean checkForCachedFiles = CacheSettings.isCacheEnabled();
                boolean checkForQueuedFiles = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem serviceItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();

                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.matches(serviceItem);
                            if (this.activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                boolean retainDownload;
                                // A file counts as kept only if caching is enabled and the file
                                // exists; isCachedFile also needs a connected cache service and a
                                // non-empty uri.
                                if (cacheItem.downloaded) {
                                    retainDownload = checkForCachedFiles && Audio566881.isCachedFile(this.activity, cacheItem.uri);
                                    if (!retainDownload) {
                                        this.activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    retainDownload = checkForCachedFiles && Audio566881.isCachedFile(this.activity, cacheItem.uri);
                                    if (retainDownload) {
                                        this.activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued files are downloaded only when auto download is enabled
                                // and the track is cacheable and not live.
                                if (checkForQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                boolean setState = true;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    setState = false;
                                }

                                if (setState) {
                                    this.activity.audioCacheService.setState(itemUri, newState);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // checked; entries already consistent are skipped by continue and do not count
                    // as changes.
                    int playlistSize = this.activity.playlist.size();

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem candidate = this.activity.playlist.getItem(i);
                        if (candidate != null) {
                            String itemUri = candidate.uri;
                            if (this.activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                boolean retainDownload;
                                if (cacheItem.downloaded) {
                                    retainDownload = checkForCachedFiles && Audio566881.isCachedFile(this.activity, cacheItem.uri);
                                    if (!retainDownload) {
                                        this.activity.audioCacheService.setDownloadedFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    retainDownload = checkForCachedFiles && Audio566881.isCachedFile(this.activity, cacheItem.uri);
                                    if (retainDownload) {
                                        this.activity.audioCacheService.setDownloadedFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // A Boolean carries the result to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * displayed one, takes the stored modes, is reconciled with the service and shown; a file that
     * could not be loaded triggers an expansion; an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            boolean isSameAsPlayingList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the one shown until now; it is also true when the service has no playlist.
                isSameAsPlayingList = Audio566881.this.audioService != null && (Audio566881.this.audioService.getPlaylist() == null || Audio566881.this.audioService.getPlaylist().isSamePlaylist(Audio566881.this.playlist));
                repeatMode = Audio566881.this.getRepeatMode();
                shuffleMode = Audio566881.this.getShuffleMode();
                loadedPlaylist = Audio566881_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio566881.this.playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    Audio566881.this.playlist.repeatMode = repeatMode;
                    Audio566881.this.playlist.shuffleMode = shuffleMode;
                    Audio566881.this.applyPlaylistState(Audio566881.this.playlist);
                    Audio566881.this.refreshAdapter();
                    // A track info lookup that waited for the playlist starts now.
                    if (Audio566881.this.pendingItem != null && Audio566881.this.pendingTask == null) {
                        Audio566881.this.showDialog(3);
                    }
                    Audio566881.this.updateShuffleIndicator(Audio566881.this.getShuffleMode());
                    Audio566881.this.updateRepeatIndicator(Audio566881.this.getRepeatMode());
                    // A freshly loaded playlist is saved back through the manager straight away.
                    Audio566881.this.savePlaylist();
                    // Only a service that held this screen's old list, or had none, is switched to
                    // the new instance.
                    if (isSameAsPlayingList) {
                        Audio566881.this.audioService.setPlaylist(Audio566881.this.playlist);
                        Audio566881.this.audioService.startPosition = 0;
                    }

                    Audio566881.this.refreshPlaybackUi();
                    // Blinking resumes when the service is paused on this playlist.
                    if (Audio566881.this.audioService != null && Audio566881.this.isPlayingCurrentPlaylist() && Audio566881.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio566881.this.blinker != null) {
                        Audio566881.this.blinker.start();
                    }
                }
            } else if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the playlist is rebuilt from resources.
                Audio566881.this.expandPlaylist();
            } else if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSameAsPlayingList = Audio566881.this.audioService != null && (Audio566881.this.audioService.getPlaylist() == null || Audio566881.this.audioService.getPlaylist().isSamePlaylist(Audio566881.this.playlist));
                repeatMode = Audio566881.this.getRepeatMode();
                shuffleMode = Audio566881.this.getShuffleMode();
                loadedPlaylist = Audio566881_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio566881.this.playlist = loadedPlaylist;
                    Audio566881.this.playlist.repeatMode = repeatMode;
                    Audio566881.this.playlist.shuffleMode = shuffleMode;
                    Audio566881.this.applyPlaylistState(Audio566881.this.playlist);
                    Audio566881.this.refreshAdapter();
                    // A track info lookup that waited for the playlist starts now.
                    if (Audio566881.this.pendingItem != null && Audio566881.this.pendingTask == null) {
                        Audio566881.this.showDialog(3);
                    }
                    Audio566881.this.updateShuffleIndicator(Audio566881.this.getShuffleMode());
                    Audio566881.this.updateRepeatIndicator(Audio566881.this.getRepeatMode());
                    if (isSameAsPlayingList) {
                        Audio566881.this.audioService.setPlaylist(Audio566881.this.playlist);
                        Audio566881.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when no playlist came back.
                Audio566881.this.stopRefreshProgress();
            } else if ("com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant. Saving and loading errors are ignored; an expansion error
                    // stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio566881.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    /**
     * Receives playback broadcasts from the service and redraws the player area; all of them are
     * ignored unless the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio566881.this.isPlayingCurrentPlaylist()) {
                String state;
                if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
                    intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, since valueOf throws for
                    // anything else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Stopped resets the bar and time, shows play, stops blinking and blanks
                        // the title unless it already reads no_track.
                        case Stopped:
                            Audio566881.this.resetSeekBar();
                            Audio566881.this.updatePlayPauseButtons(false);
                            Audio566881.this.resetBlink();
                            if (Audio566881.this.statusText != null && !Audio566881.this.statusText.equals(Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.no_track))) {
                                Audio566881.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text, the pause button, a
                        // visible 0:00 and an empty bar.
                        case Preparing:
                            if (Audio566881.this.audioService != null) {
                                Audio566881.this.setTrackTitle(Audio566881.this.audioService.getNowPlayingText());
                            }

                            Audio566881.this.updatePlayPauseButtons(true);
                            Audio566881.this.resetBlink();
                            if (Audio566881.this.seekBar != null) {
                                Audio566881.this.seekBar.setProgress(0);
                            }

                            Audio566881.this.setCurrentTime("0:00");
                            break;
                        // Playing redraws everything, which also restarts the once-per-second
                        // progress loop.
                        case Playing:
                            Audio566881.this.refreshPlaybackUi();
                            Audio566881.this.updatePlayPauseButtons(true);
                            Audio566881.this.resetBlink();
                            break;
                        // Paused shows play and makes the time label blink.
                        case Paused:
                            Audio566881.this.updatePlayPauseButtons(false);
                            if (Audio566881.this.blinker != null) {
                                Audio566881.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list redraws after every state change so its rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = Audio566881.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int pos;
                    String durationString;
                    // POSITION_CHANGED carries the position in SEEK_POSITION, 0 when absent.
                    if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio566881.this.seekBar != null) {
                            pos = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
                            Audio566881.this.seekBar.setProgress(pos);
                            durationString = TimeFormat.format(pos);
                            Audio566881.this.setCurrentTime(durationString);
                        }
                    } else if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        state = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");
                        // An empty or absent text shows no_track. A real text is blanked while the
                        // service is stopped and the title is not no_track, matching what the
                        // Stopped case does.
                        if (state != null && state.length() != 0) {
                            if (Audio566881.this.audioService != null && Audio566881.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio566881.this.statusText != null && !Audio566881.this.statusText.equals(Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.no_track))) {
                                state = "";
                            }
                        } else {
                            state = Audio566881.this.getString(com.selvario.kou.samo_zaein.R.string.no_track);
                        }

                        Audio566881.this.setTrackTitle(state);
                    } else if ("com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action)) {
                        // Error messages from the service replace the title; a null message
                        // changes nothing.
                        state = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
                        if (state != null) {
                            Audio566881.this.setTrackTitle(state);
                        }
                    }
                }

            }
        }
    }
}
