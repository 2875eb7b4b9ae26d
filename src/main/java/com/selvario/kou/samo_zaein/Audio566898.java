/*
 * Runs an Android screen that lists the tracks of one playlist, plays them through a bound
 * AudioService and mirrors the service's state in a seek bar, time labels, title, transport
 * buttons and shuffle and repeat indicators. The playlist comes either straight from string-array
 * resources or, when Playlist.isExpandable says so, from a separate playlist manager service. That
 * service's LOAD, EXPAND and SAVE results return as local broadcasts and replace the shared
 * playlist field. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so broadcast updates arrive only between those two calls. Row
 * context menus start downloads, track info lookups through background metadata tasks, and
 * ringtone, notification or alarm setup through a permission chain that ends in
 * SetRingtoneService.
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
 * The activity is its own click listener for the transport and indicator buttons. The
 * PlaylistAdapter calls back into it for row taps through onItemClick and for row context menus
 * through onCreateItemContextMenu, which is why refreshPlaylistAdapter passes this for three of
 * the adapter's arguments.
 */
public class Audio566898
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    /**
     * The three storage request codes also carry the kind of sound to set.
     * setTrackAsSoundWithPermission and onRequestPermissionsResult each map 1 to a ringtone, 2 to
     * a notification sound and 3 to an alarm sound. onContextItemSelected picks them from group
     * ids 1, 2 and 3, and the chosen value waits in pendingPermissionType while the request is in
     * flight.
     */
    private static final int SET_RINGTONE_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_STORAGE_PERMISSION_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen opened from setTrackAsSoundWithSettings.
     * onActivityResult matches it, checks canWriteSettings again, and then either continues the
     * pending request or drops it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs shown with showDialog and discarded with removeDialog.
     * onCreateDialog and onPrepareDialog switch on them and hand any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefreshAction keeps the refresh entry in the options menu.
     * startRefreshAnimation and stopRefreshAnimation expand or collapse its action view and change
     * nothing visible while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found. It is saved in instance
     * state so a rotation during an expansion keeps the spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu removes the refresh entry when it
     * is false. It is restored from instance state and, on a first start, computed from
     * Playlist.isExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Both stay at -1 while no sound request is in flight. They carry the request code and the
     * playlist index across the rationale dialog, the permission prompt and the write-settings
     * screen. Each ending of that chain, whether granted, refused or cancelled, sets them back to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int toolbarColor;
    /**
     * Starts at -1, which equals ~0, so onCreate always replaces it with the accent color from
     * AppInfo. The value is later passed to AppInfo.getAppName for the share fallback text.
     */
    int themeColor = -1;

    /**
     * One Toast object is reused by showToast, with setText changing its message, so repeated
     * shuffle and repeat messages go through the same toast.
     */
    private Toast toast = null;

    /**
     * activeColor tints the play, pause, previous and next buttons, the title, both time labels
     * and any indicator whose mode is on; inactiveColor tints indicators whose mode is off.
     * applyThemeColors always reassigns inactiveColor. activeColor keeps this initial value when
     * no title bar color is given and no toolbar theme attribute is found.
     */
    private int activeColor  = ~0x20000000;
    private int inactiveColor = ~0x20000000;

    /**
     * The playlist shown by the list. onServiceConnected may swap it for the service's own
     * instance, and PlaylistManagerReceiver for the manager's, so after either swap an earlier
     * reference points at a different object.
     */
    private Playlist playlist;
    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag is checked twice: when onCreateItemContextMenu decides which entries to add, and
     * again in onContextItemSelected before acting on the chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share entry is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Flipped by the blink timer on each tick. stopTimeBlink resets it to false after making the
     * label visible, so the next tick after a restart of the blink hides the label.
     */
    private boolean blinkOn = false;

    /**
     * All three receivers are registered through the local broadcast manager in onStart, then
     * unregistered and set to null in onStop. The null checks in onStart keep a receiver from
     * being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from the moment the track info dialog is shown until it is confirmed or cancelled. It
     * is saved as ShowingTrackInfo, and onCreate uses it to ask for an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * metadataTask is the lookup in flight and gettingTrackInfoItem is the item it serves. Each
     * listener compares gettingTrackInfoItem with the item it was created for and drops its result
     * once they differ. Clearing the field, as showTrackInfo, the progress dialog's cancel
     * listener and onDestroy do, therefore discards late answers.
     */
    TrackInfoTask metadataTask;
    AudioItem gettingTrackInfoItem;

    /**
     * The track info dialog's text is kept in fields rather than in the view so it survives
     * recreation. onSaveInstanceState writes each one, onCreate reads them back, and
     * onPrepareDialog copies them into the inflated layout each time the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;  // Scroll position of the track info dialog.

    /**
     * Holds the uri of the last live stream whose lookup returned no information. It is declared
     * volatile so a write made on one thread is seen by reads on another. onPrepareDialog skips a
     * fresh lookup for that same uri and shows basic details instead, and the value is saved under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Created along with the activity, so it posts to the main thread's looper. showTrackInfo and
     * the asset error path use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Set only in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves
     * it in place, so the code below tests the reference for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService. The null checks that follow cover the case where that reference gives
            // nothing.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // The seek bar, labels and buttons are brought up to date before the playlist is
            // reconciled, using whatever playlist the service already holds.
            refreshPlaybackUi();

            // When the service connects paused on this playlist, the time label blinks,
            // as it does whenever a track of this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    startTimeBlink();
                }
            }

            // There are three cases. A service with no playlist or an empty one is given this
            // activity's playlist. A service already holding the same playlist keeps it, and the
            // activity and adapter switch to the service's instance so both share one object and
            // one current index. A service holding some other playlist is left untouched. Start
            // position and auto-resume are reset in the first two cases.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the AutoPlayTrack extra takes precedence over a pending
                // autoplay of the first track. Both requests are cleared once acted on, so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, which getEffectiveShuffleMode and
            // getEffectiveRepeatMode read from preferences rather than from the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Uses the same binder scheme as the audio connection. Once connected, the cache
            // service is given a current file through setCurrentFile, and mergeCache is called
            // with a file named after this screen.
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio566898_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The holder is dropped together with the connection.
            cacheServiceHolder = null;
        }
    };

    // Brings the cache states of the playlist items in line with the cached files and the playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check. The loops read the activity's playlist and services from a background thread.
         */
        Audio566898 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Becomes true whenever an entry's flag or state is rewritten, and onPostExecute
            // redraws the list only in that case.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // playing means the service holds this playlist, not that sound is coming out.
                    // When it holds another playlist, nowPlaying is AudioItem.empty(), so
                    // nowPlayingThis tests each item against that placeholder.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    // Checking isCancelled in the loop condition lets the cancel(true) in onStop
                    // end the scan between items.
                    for (int i = 0; i < n && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String file = item.uri;
                            boolean nowPlayingThis = item.matches(nowPlaying);

                            // Items with no cache entry skip the reconciliation; only the
                            // playback-state update further down reaches them.
                            if (activity.audioCacheService.hasEntry(file))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);

                                // A downloaded flag is trusted only when caching is on and the
                                // cached file exists on disk. For example, with caching turned off
                                // in CacheSettings, foundFile is false and the flag is cleared
                                // even though the file is still there.
                                if (cacheItem.downloaded)
                                {
                                    boolean foundFile = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.uri != null
                                            && cacheItem.uri.length() > 0
                                            && new File(activity.audioCacheService.getPath(cacheItem.uri)).exists();
                                    if (!foundFile)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean foundFile = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.uri != null
                                            && cacheItem.uri.length() > 0
                                            && new File(activity.audioCacheService.getPath(cacheItem.uri)).exists();
                                    if (foundFile)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(file, true);
                                    } else
                                    {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched above. Queued items
                                // start downloading when auto-download is enabled, except live
                                // streams and items that are not cacheable, which stay queued. A
                                // PLAYING or STREAMING entry that is not the current track of this
                                // playlist in the service becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playing || !nowPlayingThis)
                                    {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused. Any other service
                            // state leaves the entry as it is.
                            if (playing)
                            {
                                if (nowPlayingThis)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setState(file, CacheItem.CacheState.STREAMING);
                                        } else
                                        {
                                            activity.audioCacheService.setState(file, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else  // No audio service
                {
                    // Without a bound audio service only the downloaded-file checks run. Playback
                    // states are left alone because there is no service to compare them with.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String file = item.uri;

                            if (activity.audioCacheService.hasEntry(file))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);

                                if (cacheItem.downloaded)
                                {
                                    boolean foundFile = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.uri != null
                                            && cacheItem.uri.length() > 0
                                            && new File(activity.audioCacheService.getPath(cacheItem.uri)).exists();
                                    if (!foundFile)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean foundFile = cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.uri != null
                                            && cacheItem.uri.length() > 0
                                            && new File(activity.audioCacheService.getPath(cacheItem.uri)).exists();
                                    if (foundFile)
                                    {
                                        activity.audioCacheService.setDownloadedFlag(file, true);
                                    } else
                                    {
                                        activity.audioCacheService.setState(file, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because the task is declared with raw types.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread after doInBackground. The cast always succeeds because
            // doInBackground returns a Boolean on every path.
            Boolean changedBoolean = (Boolean) result;

            if (! isCancelled() && changedBoolean)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in parentheses, separated by commas. For example, title Song with artist A and year
     * 1999 but no album gives Song (A, 1999), and album B alone gives Song (B). A shareable uri is
     * appended after a space, and without a title the uri alone is used. The text is then placed
     * into the listening_to resource, so even a null item returns that template.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                boolean artistValid = artist != null && artist.length() > 0;
                String album = item.album;
                boolean albumValid = album != null && album.length() > 0;
                String year = item.year;
                boolean yearValid = year != null && year.length() > 0;

                if (artistValid || albumValid || yearValid)
                {
                    trackText = title + " (";

                    if (artistValid)
                    {
                        trackText += artist;

                        if (albumValid)
                        {
                            trackText += ", " + album;
                        }

                        if (yearValid)
                        {
                            trackText += ", " + year;
                        }
                    } else if (albumValid)
                    {
                        trackText += album;

                        if (yearValid)
                        {
                            trackText += ", " + year;
                        }
                    } else if (yearValid)
                    {
                        trackText += year;
                    }
                    trackText += ")";
                } else
                {
                    trackText = title;
                }

                // Only titled items get the link appended here; for untitled items the uri is
                // already the whole text.
                if (item.hasShareableUrl())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            } else
            {
                String file = item.uri;
                if (file != null && file.length() > 0)
                {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Only the three RingtoneManager types used by this screen have a label. Any other value
     * throws IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeLabel(int type)
    {
        int resourceID = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceID);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has
     * telephony. Each failure shows a toast. Success hands the item, the playlist folder and the
     * sound type to SetRingtoneService, whose outcome returns as a RINGTONE_SET or ERROR broadcast
     * to SetRingtoneReceiver.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType)
    {
        String resultMessage = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An out-of-range index, such as -1, yields null and the error toast below rather
                // than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String soundTypeLabel = getSoundTypeLabel(ringtoneType);

                        resultMessage = getString(R.string.unable_to_set_live_stream, soundTypeLabel);

                        Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
                    } else if (! isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String soundTypeLabel = getSoundTypeLabel(ringtoneType);

            resultMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel);
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no TelephonyManager the device is assumed able to take calls; otherwise PHONE_TYPE_NONE
     * marks a device without telephony. The result hides the ringtone entry in the context menu
     * and blocks setting a ringtone.
     */
    private boolean isPhoneCapable()
    {
        boolean result;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
        {
            result = true;
        } else
        {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * From API level 23, writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite. On earlier levels that grant comes with installation, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        } else
        {
            result = true;
        }

        return result;
    }

    /**
     * Records the request, then acts at once if write access to external storage is already
     * granted, or asks for it. When the platform advises showing a rationale, a confirm dialog
     * explains the request first and its OK button makes it; otherwise the request is made
     * straight away. The answer arrives in onRequestPermissionsResult with the same request code.
     */
    private void setTrackAsSoundWithPermission(final int requestCode, int trackIndex)
    {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale)
            {
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked:
                                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingPermissionType still holds requestCode here, unless
                                // another sound request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                        Audio566898.this,
                                        permissions,
                                        pendingPermissionType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, dialogClickListener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            // Permission is already granted, so the sound is set for the pending track, which is
            // the trackIndex just stored, and the pending fields are cleared. An unrecognised
            // request code sets nothing but is still cleared.
            switch (requestCode)
            {
                case SET_RINGTONE_STORAGE_PERMISSION_REQUEST_CODE:
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE:
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_STORAGE_PERMISSION_REQUEST_CODE:
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. A confirm dialog leads to the system screen that grants
     * this app write access to settings. The return lands in onActivityResult, which moves on to
     * the storage permission step with the stored request code and track.
     */
    private void setTrackAsSoundWithSettings(int requestCode, int trackIndex)
    {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionTrack = trackIndex;

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.selvario.kou.samo_zaein"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No button clicked:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * seekBar is looked up again on each refreshPlaybackUi and set to null in onStop, which also
     * stops progressUpdater from rescheduling once the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The text last passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track placeholder to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Asks for the first track to be played once both a playlist and the service are available.
     * onCreate starts it as false, and refreshPlaylistAdapter and onServiceConnected clear it
     * after acting.
     */
    private boolean autoPlayPending;
    private boolean cacheBound;
    /**
     * The cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheRefresher cacheServiceHolder;
    private boolean playlistExpandable;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * May be called from a lookup listener, so the dialog work is posted to the main thread.
     * metadataTask and gettingTrackInfoItem are cleared at once, before the post, so the
     * listener's identity check drops any second result for the same request.
     */
    private void showTrackInfo(AudioItem item, final TrackInfo2 info, final String artist, final String album, final String year)
    {
        metadataTask = null;
        gettingTrackInfoItem = null;

        final Handler handler = this.handler;
        if (handler != null)
        {
            final AudioItem itemFinal = item;
            handler.post(new Runnable()
            {
                public void run()
                {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it.
                    removeDialog(DIALOG_PROGRESS);

                    // Without stream information only the item title is shown, and the stream
                    // status section stays empty, which onPrepareDialog hides. With it, a song
                    // title goes below the item title after a blank line: the item name, two line
                    // separators, then the song name.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = itemFinal.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = itemFinal.title + newLine + newLine + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = itemFinal.title;
                        }

                        // A nonzero status reads as online and zero as offline. Current and unique
                        // listeners, peak, maximum and bitrate follow, one per line.
                        String statusString = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = statusString + newLine +
                                current + newLine +
                                peak + newLine +
                                maxListeners + newLine +
                                bitrate;
                    }

                    // Artist, album and year are the file's tags, empty for a live stream, so
                    // values from an earlier dialog do not reappear. The scroll position restarts
                    // at the top.
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = itemFinal.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(itemFinal.uri);
                }
            });
        }
    }

    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, is the default maximum age passed to
     * the playlist manager.
     */
    private static final long STALE_PLAYLIST_MILLISECS = 24L * 60L * 60L * 1000L;

    // Load the playlist if it has never been loaded or if it is considered to be stale.
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist with the given maximum
        // age. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent managerIntent = new Intent
                (
                        "com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio566898_PlaylistManager.class
                );

        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566898_playlist.json");
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(managerIntent);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The checker is one static instance shared by every instance of this activity.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio566898_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The view is looked up once and cached; when the layout has no such view the text is dropped.
     * setTotalTime below works the same way.
     */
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
     * Yields audio_event: the type name lower-cased, with a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each tick shows the current time label when blinkOn is true and hides it otherwise, then
     * flips blinkOn, so the label alternates while the timer runs. Nothing happens before the
     * label has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The text is also kept in statusText, which is saved across restarts and compared against
     * the no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A content ad is loaded into the same layout as in onCreate once the base class signals its
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the options menu from the saved flags. The share entry is pinned with its icon or
     * removed, and the refresh entry is kept only while needRefreshAction is true. A refresh
     * animation requested before the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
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
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes. Any shuffle mode other than SEQUENTIAL checks the on entry, and a stored
     * ONE_TRACK repeat mode checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null)
            {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int selectedItemID = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = modeSubMenu.findItem(selectedItemID);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null)
            {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int selectedItemID;
                switch (mode)
                {
                    // default sits with OFF, so a mode without its own entry shows as off.
                    default:
                    case OFF:
                        selectedItemID = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        selectedItemID = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedItemID = R.id.repeat_mode_single;
                        break;
                }

                MenuItem selectedItem = modeSubMenu.findItem(selectedItemID);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the return from the write-settings screen. If the grant is now present and a request
     * is pending, the chain continues with the storage permission step; if not, the pending
     * request is dropped. Every result is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setTrackAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * handled marks the items consumed here, and the rest go to the superclass. The shuffle
     * entries leave handled false, so after the mode is set those items are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The list position and playback state are saved before the playlist is rebuilt from
            // its resources through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service: its now-playing text unless that is the no_track
            // placeholder, plus the current item's link when shareable. Without a loaded track it
            // falls back to the playlist's current item. With nothing at all, it uses the
            // listening_to text around the app name.
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String currentText = audioService.getNowPlayingText();

                    if (currentText != null && currentText.length() > 0 && ! currentText.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (trackText.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, themeColor);
                    trackText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        boolean result = false;
        if (! handled)
        {
            result = super.onOptionsItemSelected(item);
        } else
        {
            result = true;
        }

        return result;
    }

    /**
     * The item id carries the row's playlist index and the group id selects the action. An id of
     * -1 and unknown groups go to the superclass. Every group handled here returns true, even when
     * a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();

        if (itemIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupID = menuItem.getGroupId();

        switch (groupID)
        {
            // Sound groups 1 to 3 take one of two routes: straight to the storage permission step
            // when system settings may already be written, or first to the write-settings screen.
            // The request code chosen here stays with the request through both routes.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(SET_RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else
                    {
                        setTrackAsSoundWithSettings(SET_RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(SET_NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else
                    {
                        setTrackAsSoundWithSettings(SET_NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTrackAsSoundWithPermission(SET_ALARM_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else
                    {
                        setTrackAsSoundWithSettings(SET_ALARM_STORAGE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;

            // Shares one row's text rather than the now-playing track. formatNowPlaying supplies
            // the text, with the app name as a fallback when it is empty.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String trackText = formatNowPlaying(item);

                            if (trackText.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, themeColor);
                                trackText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog sees
            // gettingTrackInfoItem and starts the lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();

                        gettingTrackInfoItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Downloads one track and asks for it to be played afterwards. The PLAY intent for
            // AudioService names the track index, playlist id, manager action prefix and title. It
            // also carries a second PendingIntent built from createLoadIntent for the playlist
            // file. Both PendingIntents take request codes from IdGenerator.next(), since the
            // platform treats PendingIntents that differ only in extras as one when their request
            // codes match.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable()
                            && ! audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();

                        Playlist cacheServicePlaylist = playlist;
                        String notificationTitle = audioItem.title;

                        // Starts playback of the track once it has been downloaded.
                        Intent cacheNotificationIntent = new Intent
                                (
                                        "com.selvario.kou.samo_zaein.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );

                        cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", itemIndex);
                        cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);

                        if (cacheServicePlaylist != null)
                        {
                            cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", cacheServicePlaylist.id);
                        }

                        cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX", Audio566898_PlaylistManager.getActionPrefix());

                        if (notificationTitle != null && ! notificationTitle.isEmpty())
                        {
                            cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", notificationTitle);
                        }

                        Intent loadIntent = Audio566898_PlaylistManager.createLoadIntent(this, "Audio566898_playlist.json");

                        PendingIntent playlistLoadIntent =
                                PendingIntent.getService
                                        (
                                                this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0
                                        );

                        cacheNotificationIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent =
                                PendingIntent.getService
                                        (
                                                this,
                                                requestCode,
                                                cacheNotificationIntent,
                                                0
                                        );

                        // On failure a toast explains it, and the selection still counts as
                        // handled.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise the same
                        // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set
                        // and the pending intent attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent
                                    (
                                            "com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // The same download without autoplay: a bound service is called directly, otherwise a
            // DOWNLOAD intent is sent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable()
                            && ! audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent
                                    (
                                            "com.selvario.kou.samo_zaein.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            intent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selvario.kou.samo_zaein.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; this case has no intent route.
            case 13: // CANCEL_CACHE
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the row's track.
            case 14: // PLAY
            case 15:
                playTrackAt(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // PAUSE
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and restart act only when the service plays this playlist and
                    // the index is its current one.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playing)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // As for pause, start position and auto-resume are reset before the stop action is
            // sent.
            case 17: // STOP
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playing)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // Restarting the current track of this playlist seeks the service to 0 and zeroes its
            // cached progress. For any other row only the cached progress is zeroed, which needs
            // the cache service. The list is then redrawn so the row shows the reset.
            case 18: // RESTART
            {
                boolean restart = false;

                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (playing)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        }

                        restart = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
                        restart = true;
                    }

                    if (restart)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // A bound cache service deletes the cache at once; otherwise a DELETE intent carries
            // the uri.
            case 19: // DELETE_CACHE
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent
                                    (
                                            "com.selvario.kou.samo_zaein.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            intent.putExtra("com.selvario.kou.samo_zaein.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Adds entries only for a valid index. Each entry's item id is the row index, and its group id
     * is one of 6, 1, 2, 3 or 4, the values onContextItemSelected switches on. A null item gets
     * the generic header and no track info entry. The ringtone entry also needs a
     * telephony-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Wires the controls, restores saved state, reads the autoplay request, and then picks the
     * playlist source. Nothing new starts while the manager is already loading or expanding; an
     * expandable playlist gets a manager load; any other playlist is built at once from resources.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566898_activity_title);

        // The stub is inflated with the music controls layout, and it is hidden if inflation
        // returns nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in
            // R.layout.music_controls. onToolbarSwatchReady later looks up R.id.music_controls as
            // a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped, so each listener is set only where its view
        // exists.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip measuring itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1, which equals ~0, so this branch runs on every create.
        if (themeColor == ~0)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring an awaited item counts as showing track info, so the playlist reload below
            // uses a maximum age of 0.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // The requested track is consumed by whichever of onServiceConnected and
            // refreshPlaylistAdapter first finds both a playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running will report through PlaylistManagerReceiver, so none
        // is started here.
        if (! Audio566898_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566898_track_types, R.array.Audio566898_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillis;
                if (! this.showingTrackInfo && ! restoringTrackInfo)
                {
                    maxAgeMillis = STALE_PLAYLIST_MILLISECS;
                } else
                {
                    // Reload right away while track info is shown or pending.
                    maxAgeMillis = 0L;
                }

                loadPlaylistIfStale(maxAgeMillis);
            } else
            {
                // A playlist that cannot be expanded is built synchronously from four parallel
                // resource arrays (files, titles, descriptions and types) with the stored shuffle
                // and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio566898/playlist_1006942_841869_566898";

                Playlist.PlaylistExpander resourceBuilder = builder
                        .fromResources
                                (
                                        this,
                                        R.array.Audio566898_track_files,
                                        R.array.Audio566898_track_titles,
                                        R.array.Audio566898_track_descriptions,
                                        R.array.Audio566898_track_types
                                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else
        {
            // On a first create the expandable flag is computed here; after recreation it comes
            // from saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566898_track_types, R.array.Audio566898_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio566898_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd
                (
                        this,
                        findViewById(R.id.contentAdLayout)
                );

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 equals ~0, so the first tint uses colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * A fitColor of ~0 leaves the controls' background unchanged. The title bar color is always
     * passed to applyThemeColors, which treats ~0 as absent.
     */
    @Override
    protected void onToolbarSwatchReady(int fitColor, int titleBarColor)
    {
        if (fitColor != ~0)
        {
            toolbarColor = fitColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleBarColor);
    }

    /**
     * Called once per dialog id until removeDialog discards the dialog. The track info layout is
     * kept in trackInfoView so onPrepareDialog can fill it on each show and onSaveInstanceState
     * can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK only clears the flag; the dialog stays cached and onPrepareDialog refills
                    // it on the next show.
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
        break;

        case DIALOG_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and drops the awaited item so a late result is
            // ignored. When no task is running, as while an asset lookup waits for the playlist,
            // cancel only closes the dialog and gettingTrackInfoItem stays set.
            progressDialog.setOnCancelListener
            (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
            );

            dialog = progressDialog;
        }
        break;

        default:
        {
            dialog = super.onCreateDialog(id);
        }
        break;
    }

        return dialog;
    }

    /**
     * For the track info dialog, artist, album, year, stream status and description each have a
     * heading, a divider and a text view. All three are shown together when the text is non-empty
     * and set to GONE otherwise. For the progress dialog, this is where the lookup for
     * gettingTrackInfoItem begins.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The views are filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackTitleTextView;

                trackTitleTextView = trackInfoView.findViewById(R.id.title_text);
                if (trackTitleTextView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);

                    trackTitleTextView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTrackTextView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTrackTextView != null)
                    {
                        artistTrackTextView.setText(trackInfoArtist);
                        artistTrackTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTrackTextView != null)
                    {
                        artistTrackTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. The position comes from onSaveInstanceState and is 0 for a
                            // freshly opened dialog, and only the description branch restores it.
                            scrollView.post
                            (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS)
        {
            // There are three routes by item type. Live streams go to MetadataTask with the uri,
            // local assets to AssetMetadataTask with an open file descriptor, and anything else to
            // StreamMetadataTask with the uri. Each listener ends in showTrackInfo.
            final AudioItem itemFinal = gettingTrackInfoItem;
            if (itemFinal != null)
            {
                if (itemFinal.type.isLiveStream())
                {
                    if (differsFromLastBadHtml(itemFinal.uri))
                    {
                        gettingTrackInfoItem = itemFinal;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                // Results for any item other than the one awaited are dropped.
                                // This covers requests that were cancelled by the progress
                                // dialog or replaced by a newer request.
                                if (gettingTrackInfoItem != itemFinal)
                                {
                                    return;
                                }

                                // A null or empty result marks the uri as bad, so the next request
                                // for it shows basic details without a new lookup.
                                if (result == null || result == TrackInfo2.empty())
                                {
                                    lastBadHtml = itemFinal.uri;
                                }

                                showTrackInfo(itemFinal, result, "", "", "");
                            }
                        };

                        MetadataTask task = new MetadataTask(listener);

                        metadataTask = task;

                        task.execute(itemFinal.uri);
                    } else // Last track was bad, so just show basic info without trying again.
                    {
                        // A repeated request for the last bad stream shows the dialog with the
                        // item's own title and description only.
                        showTrackInfo(itemFinal, TrackInfo2.empty(), "", "", "");
                    }
                } else
                {
                    gettingTrackInfoItem = itemFinal;

                    TrackInfoTask.TagsListener listener = new TrackInfoTask.TagsListener()
                    {
                        @Override
                        public void onTagsRead(String title, String artist, String album, String year)
                        {
                            if (gettingTrackInfoItem != itemFinal)
                            {
                                return;
                            }

                            // The file's tags fill artist, album and year; the title stays the
                            // playlist's.
                            showTrackInfo(itemFinal, TrackInfo2.empty(), artist, album, year);
                        }
                    };

                    // If it is a local file
                    if (itemFinal.isAsset())
                    {
                        // A lookup restored before the playlist is loaded again waits for it; the
                        // playlist receiver starts it then.
                        if (playlist == null)
                        {
                            return;
                        }
                        AssetMetadataTask task = new AssetMetadataTask(listener);

                        metadataTask = task;

                        try
                        {
                            String path = itemFinal.uri;
                            // A local item reaches here only while a playlist is loaded. A
                            // non-empty folder is prefixed: folder "audio" and file "a.mp3" open
                            // "audio/a.mp3" from the assets.
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName))
                            {
                                path = folderName + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            task.execute(afd);
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            final Handler handler = this.handler;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        trackInfoTitle = itemFinal.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = itemFinal.description;
                                        trackInfoScrollY = 0;

                                        removeDialog(DIALOG_PROGRESS);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(listener);

                        metadataTask = task;

                        task.execute(itemFinal.uri);
                    }
                }
            } else
            {
                // With no awaited item the progress dialog removes itself; the removal is posted
                // so it runs after the current showDialog call returns.
                final Handler handler = this.handler;
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null url never counts as differing, so a live item without a uri always gets basic
     * details.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    private View trackInfoView;

    /**
     * Works out activeColor and inactiveColor and tints the controls. A titleBarColor of ~0, such
     * as the -1 passed from onCreate, takes the text color of the toolbar theme; any other value
     * is used as it is. inactiveColor is derived from activeColor through the theme, or equals it
     * when the theme attribute is 0.
     */
    private void applyThemeColors(int titleBarColor)
    {
        if (titleBarColor == ~0)
        {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
            }
        } else
        {
            activeColor = titleBarColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
        // to activeColor for modes that are on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The player type is read first, then the audio service is bound with a START intent, the
     * three receivers are registered and the UI is refreshed, so broadcasts are heard for as long
     * as the screen is started. The binding result arrives later in onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, into this activity's own preferences. commit writes at once
     * rather than in the background.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);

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
     * The shuffle and repeat modes live in this named preferences file, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getActivityPreferences()
    {
        SharedPreferences preferences =
                this.getSharedPreferences
                        (
                                "com.selvario.kou.samo_zaein.AudioActivity",
                                Context.MODE_PRIVATE
                        );
        return preferences;
    }

    /**
     * The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for a name
     * that matches no constant. The fallbacks (playlist, then service, then OFF) are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            String name = preferences.getString
                    (
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    );

            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            } else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            String name = preferences.getString
                    (
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    );

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE is tinted with activeColor; SEQUENTIAL and any other value reset the shuffle icon
     * and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton;

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color = 0;

            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to this playlist, which is reshuffled, then to the service's playlist,
     * persisted under PLAYLIST_MODE and announced. When the service holds this very object, it was
     * shuffled just above, and the hasSameOrder check below decides whether it is shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist only if it does not hold the same tracks as the instance playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon as inactive, ONE_TRACK shows the repeat-one
     * icon as active, and ALL_TRACKS shows the plain icon as active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the REPEAT_MODE preference, in
     * that order; a message, when given, is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences =
                getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * True when the service holds this playlist, whatever its playback state; it says nothing
     * about sound actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * holds this playlist, and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the current time label to have been found; otherwise the timer is not started. The
     * label is made visible as the blink begins.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink()
    {
        // The blink may have stopped with the label hidden, so it is shown again, and the next
        // blink starts from the visible state.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            blinkOn = false;
        }
    }

    /**
     * Rebuilds the playback controls from the service. When the service holds this playlist and a
     * track is loaded, the bar gets the duration as its maximum, the position as progress and both
     * times, and progressUpdater is scheduled while playing. A position or duration of -1 shows
     * 0:00. Without a seek bar in the layout nothing is updated.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title view was dropped
                    // (after onStop or playTrackAt), when no title is set, or when the no_track
                    // placeholder shows. Otherwise the current title, such as an error message,
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final String currentTime;
                    final int currentProgress = audioService.getPosition();

                    if (currentProgress != -1)
                    {
                        seekBar.setProgress(currentProgress);
                        currentTime = TimeFormat.format(currentProgress);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    String totalTime;
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTime = TimeFormat.format(duration);
                    } else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    if (audioService.isPlaying())
                    {
                        // The updater reposts itself every 1000 ms while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seek, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by this class. A drag
                        // seeks only when the service holds this playlist, but the label follows
                        // the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(seek);
                            }

                            setCurrentTime(TimeFormat.format(seek));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else // Not playing this playlist.
            {
                // When this playlist is not playing, the bar is disabled and zeroed, the
                // placeholder title is shown and the time holds still.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds the
     * service, unregisters all three receivers, and forgets the title view and seek bar. Clearing
     * seekBar stops progressUpdater from rescheduling. Clearing trackTitleView makes the next
     * refreshPlaybackUi take the service's title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio566898_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent
                (
                        "com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio566898_PlaylistManager.class
                );

        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566898_playlist.json");
        Audio566898_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go through the service while it holds this playlist. Otherwise
     * they only move this playlist's index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();

            String message = null;
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
            }

            if (message != null)
            {
                setRepeatMode(mode, message);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
                intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Paused shows the play button and blinks the time. Playing refreshes
                    // everything and stops the blink. Stopped zeroes the bar and time and clears a
                    // real title. Preparing shows the service's text with the pause button and a
                    // zeroed bar. The list is redrawn after each state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            startTimeBlink();
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Stopped:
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

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        boolean removeSongName = false;
                        if (statusText != null)
                        {
                            if (! statusText.equals(getString(R.string.no_track)))
                            {
                                removeSongName = true;
                            }
                        }

                        if (removeSongName)
                        {
                            setTrackTitle("");
                        }

                    }
                    break;

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped becomes empty when a real title is showing, and is
                // kept when the placeholder shows.
                String nowPlaying = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While stopped, clear the title unless it already shows that there is no track.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        boolean removeSongName = false;
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                removeSongName = true;
                            }
                        }

                        if (removeSongName)
                        {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title until the next title update.
                String message = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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
            } else if ("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It stops rescheduling when the service is
     * not playing, when the seek bar is gone after onStop, or when the service reference is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentProgress = audioService.getPosition();
                    if (currentProgress != -1)
                    {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormat.format(currentProgress));
                    } else
                    {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A grant sets the sound for the pending track. A refusal, or a cancelled request that arrives
     * with empty arrays, does nothing. The pending fields are cleared afterwards for every request
     * code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult
    (
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        switch (requestCode)
        {
            case SET_RINGTONE_STORAGE_PERMISSION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_NOTIFICATION_STORAGE_PERMISSION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                  setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_ALARM_STORAGE_PERMISSION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                  setItemAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The lookup is cancelled and the awaited item cleared so no listener opens a dialog for a
     * destroyed activity, and the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        // The blink timer reposts itself on the main thread until it is stopped.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Only expandable playlists are rechecked, after AdHelper.reset. An EXPANDED status expands
     * again from resources, and a SAVED status loads the saved file with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio566898_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(STALE_PLAYLIST_MILLISECS);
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

    /**
     * These keys pair with those read in onCreate. The scroll offset is read from the live dialog
     * only while it is showing; otherwise the TrackInfoScrollY key is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on first use, passing this activity for three roles, and afterwards only
     * swaps its playlist. The saved list position is then restored, and a pending autoplay is
     * consumed when both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter
                            (
                                    this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio566898
                            );

            recyclerView.setAdapter(adapter);
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int currentIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean playIt = false;

            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // A requested autoplay fires only if the service is stopped, or is paused on a
                // different playlist. The request is consumed in every case, so it never fires
                // twice.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playIt = true;
                }

                if (playIt)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                {
                    playIt = true;
                }

                if (playIt)
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The index becomes this playlist's current index and the item is read from the adapter. With
     * a service present, the playlist and a PLAY intent for that index go to the service; nothing
     * plays without an adapter item or a service. When the service is not yet bound, the same
     * intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem currentItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", index);
                startService(intent);

                // Forgetting the title view makes refreshPlaybackUi take the new track's text from
                // the service.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The manager expands the playlist from the four resource arrays named in the intent and is
     * asked, through SAVE_AFTER_EXPANDING, to save it afterwards. The playlist shell, carrying
     * path, load mode, modes and owner, is handed over through the static current playlist. The
     * outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent
                (
                        "com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio566898_PlaylistManager.class
                );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio566898/playlist_1006942_841869_566898";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio566898_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566898_track_files);
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566898_track_titles);
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566898_track_descriptions);
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566898_track_types);
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566898_playlist.json");
        managerIntent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshAnimation();
    }

    // Hands the new playlist to the audio service, carrying over the current track when the service plays a matching playlist.
    private void synchronizeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // When the service playlist matches the current field, only the playback state is
                // carried over. A service holding an unrelated playlist is left alone. For the
                // same playlist, the service's index is kept if it still points at the item
                // playing. Otherwise that item is searched for in the new playlist, first as an
                // item and then by uri: a service at index -1 playing uri u, found at position 2,
                // makes 2 current. An index that stays -1 is not applied.
                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // The service takes the new playlist whenever the early return was not taken,
            // including when it held none, and its start position is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored modes, synchronize it into
     * the service, rebuild the adapter, restart a waiting track info lookup and refresh the
     * indicators. NOT_LOADED falls back to expanding from resources, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wantSynchronized compares the service's playlist with the previous field value,
                // before it is replaced below.
                boolean wantSynchronized = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio566898_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A track info lookup that waited for the playlist starts now.
                    if (gettingTrackInfoItem != null && metadataTask == null)
                    {
                        showDialog(DIALOG_PROGRESS);
                    }

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (wantSynchronized)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As in the service connection, a paused service on this playlist makes the
                    // time label blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wantSynchronized = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist currentPlaylist = Audio566898_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A track info lookup that waited for the playlist starts now.
                    if (gettingTrackInfoItem != null && metadataTask == null)
                    {
                        showDialog(DIALOG_PROGRESS);
                    }
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (wantSynchronized)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.selvario.kou.samo_zaein.Audio566898.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded now and the flag becomes false,
     * since nothing is left to replay. Otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean doStart = false;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else
        {
            doStart = true;
        }

        startProgressWhenActionReady = doStart;
    }

    /**
     * Collapses the action view if present and drops any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }
}
