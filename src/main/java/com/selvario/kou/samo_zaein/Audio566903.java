/*
 * An Android screen that lists one audio playlist and gives it play, pause, previous and next
 * controls, a seek bar, shuffle and repeat toggles, and per-track context actions. It works with
 * three services: AudioService for playback, AudioCacheService for downloads, and
 * Audio566903_PlaylistManager for loading, expanding and saving the playlist file. onCreate either
 * builds the playlist from resource arrays or asks the manager for it; PlaylistManagerReceiver
 * then installs the result in currentPlaylist, aligns it with the service through syncPlaylist and
 * redraws the list. onStart binds the audio service and registers three local broadcast receivers,
 * and onStop saves, unbinds and unregisters them in that order. Most decisions go through
 * isPlaylistActive, which asks whether the service currently holds this screen's playlist.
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

public class Audio566903 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Static, so the value is shared by every instance of this activity in the process.
     */
    private static boolean sEnabled = true;

    // The result of checking if the parent of the current activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resolved once in onCreate from AppInfo, then passed to AppInfo.getAppName when share text
     * needs a fallback.
     */
    int accentColor = -1; // Mark as not set

    // Variables used for setting ringtones after getting WRITE_SETTINGS or WRITE_EXTERNAL_STORAGE permissions
    private int permissionType = -1; // Set to a valid type when needed
    /**
     * Together with permissionType this holds one pending set-as request. Type 1, 2 and 3 mean
     * ringtone, notification and alarm, and the same number doubles as the permission request
     * code; -1 in both means nothing is pending, and every accept, decline, cancel and result path
     * resets both.
     */
    private int permissionPosition = -1; // Set to a valid list position when needed

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated when dialog 2 is first created; read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView; // The view for the track info dialog
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible period of the screen.
     */
    private CacheSyncTask cacheSyncTask; // used to synchronize the cache state with cache files on disk
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist
     * even when isSamePlaylist says they are the same list, which is why several paths copy state
     * between the two.
     */
    private Playlist currentPlaylist;

    // UI variables
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyColors from the toolbar theme or swatch;
     * the shuffle and repeat indicators use activeColor for an on mode and inactiveColor for off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Looked up in onCreate without a null check, so the content layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView; // current track title
    private SeekBar seekBar; // we use this for the progress updater
    private TextView currentTimeView; // we set this to the time string
    private TextView totalTimeView; // we set this to the time string
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Set when the refresh animation is asked for before the options menu has created refreshItem;
     * onCreateOptionsMenu starts the animation once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private CacheRefresher cacheRefresher;

    private int toolbarColor;

    int trackInfoScrollY; // we restore the scroll y to this value when the dialog is shown again
    /**
     * The track info fields are filled by showTrackInfo or TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and saved in the instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showDialog(2) until the dialog's OK button or cancel; onCreate uses it to skip the
     * one-day cached playlist.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo; // audio item that we are getting info for
    TrackInfoTask trackInfoTask; // current track info task
    /**
     * The uri of the last live stream whose metadata lookup came back empty. Written from the
     * lookup callback, hence volatile; saved under the key "LastBad7Html" and compared by
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    private String statusText;
    private boolean playlistIsExpandable; // true if the playlist can be expanded
    /**
     * These five flags all start true and gate both the entries added in onCreateItemContextMenu
     * and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false; // set by our blink timer
    /**
     * Created with the activity, so it posts to the main thread; track info results are delivered
     * through it before any view is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or updateList first has both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the playlist and service are both available; cleared in
     * the same places as autoPlayTrack.
     */
    private boolean pendingAutoPlay;

    // Service Management Variables
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceConnected when the connection
     * arrives; onStart binds only when both are false, so repeated starts do not bind twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    // AudioCacheService variables
    private AudioCacheService cacheService;
    /**
     * Set while the cache service connection is live; cleared on disconnect along with
     * cacheRefresher.
     */
    private boolean cacheBound;

    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * them, onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, the service's playlist and this screen's playlist are reconciled, then any
     * pending auto-play starts and the mode indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // serviceReference.get() can yield null, which is why every later use of audioService
            // is guarded.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceConnected = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons reflect the
            // service's current state first.
            refreshPlaybackUi(); // handles enabling/disabling seek bar based on state
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Three cases: the service holds the same list, so this screen adopts the service's
            // instance and the rows show its current index and state; the service holds nothing or
            // an empty list, so it is given ours; or it holds a different non-empty list, which is
            // left playing untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        // same playlist; update activity list to match
                        currentPlaylist = loadedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else {
                    // no playlist loaded; we can safely load and continue
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent takes priority over pendingAutoPlay; both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, and the
            // next onStart binds again because serviceConnected is false.
            serviceConnected = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file and the activity's own
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Tell the cache service what our cache file is
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio566903_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The refresher is tied to the bound service, so it is dropped when the binding goes
            // away.
            cacheRefresher = null;
        }
    };

    /**
     * The runnable flips the current-time label between visible and invisible on each tick;
     * startBlink runs it while paused and stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // currentTimeView is only set once setCurrentTime has looked it up, so a tick before
            // that does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself only while the service reports playing, so pausing or stopping ends the
        // loop without an explicit cancel. A position of -1 from the service is shown as 0:00.
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio566903.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The saved preference wins. Because its default is OFF, the fallback chain (this playlist,
     * then the service, then OFF) runs only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default; the
     * fallback chain runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Lowercases the type to give "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so only M and later need the
     * Settings.System.canWrite check and the system settings screen.
     */
    private boolean canWriteSettings()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Get a string identifying this activity's "type" for use in analytics event reporting.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio566903_activity_title);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * with back or outside touch calls only cancelListener, so both paths must clear any pending
     * state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setCurrentTime(String value)
    {
        // we cache this one because it gets changed so frequently
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in the instance
     * state and compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Before the options menu exists refreshItem is null, so the request is remembered in
     * startProgressWhenReady and replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag in every case, so a stop that comes before the menu exists also
     * cancels the pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the label visible because the timer may have stopped on an invisible tick; it does
     * nothing if the label has not been looked up yet.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setCurrentTime, this also resolves the seek bar if it was cleared in onStop.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isPlaylistActive()
    {
        // Return true if the audio service is active and if it has the current playlist loaded
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFilePresent(String uri)
    {
        // False while the cache service is not bound or the uri is null or empty, so
        // CacheSyncTask treats such entries as missing files.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play otherwise. Both are looked up lazily and each is skipped if absent from
     * the layout.
     */
    private void updateControls(boolean playing)
    {
        if (playing && isPlaylistActive()) {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. The service's list
     * is shuffled again only when hasSameOrder says it differs from ours, or when there is no
     * local list. The choice is committed synchronously to the shared preferences, so
     * getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String userMessage)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !serviceList.hasSameOrder(currentPlaylist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(value);

        // save the new value
        SharedPreferences settings = getPrefs();
        // commit writes synchronously, so an immediate getShuffleMode call sees the new value.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * The service takes the mode through its setter, the local playlist through its field; the
     * value is then persisted under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String userMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = value;
        }
        updateRepeatIndicator(value);

        // save the new value
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints
     * it active. Any other constant resets and tints inactive, then returns before the shared tint
     * line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int active;
            switch (value) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    active = inactiveColor;
                    break;
                case SHUFFLE:
                    active = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return; // we handled it already
            }
            indicator.setColorFilter(active, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted inactive and the two repeating modes active with SRC_IN.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int active = -1;
            switch (value) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    active = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    active = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return; // we handled it already
            }
            indicator.setColorFilter(active, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so rapid taps on the mode toggles replace the message instead of
     * queuing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * Records the pending request, then needs storage write permission before starting the
     * ringtone service. If the user has denied before, a rationale dialog comes first and its OK
     * asks the system with permissionType as the request code; without a rationale the system is
     * asked directly. With permission already granted the matching ringtone type is started at
     * once and the pending fields are cleared.
     */
    private void requestSetAs(final int type, final int position) {
        permissionType = type; // for checking in onActivityResult
        permissionPosition = position;
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWritePermission) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio566903.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionType = -1;
                                    permissionPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            permissionType = -1;
                            permissionPosition = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Example: type 3 for list position 4 calls startSetRingtone(4, TYPE_ALARM); types
            // outside 1 to 3 do nothing.
            switch (type) {
                // If already have permission, start setting the ringtone
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the set-as types passed by requestSetAs. An empty grantResults
     * array, as when the request is interrupted, starts nothing; the pending fields are reset in
     * every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionPosition = -1;
    }

    /**
     * Shows a confirmation first; OK opens the system screen for this package with request code
     * 50, and the answer arrives in onActivityResult.
     */
    private void requestWriteSettings(final int type, final int position) {
        permissionType = type; // for checking in onActivityResult
        permissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    permissionType = -1;
                    permissionPosition = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code for the system write settings screen
        if (requestCode == 50) {
            // Permission is checked again because the settings screen returns no useful result
            // code. Example: Alarm chosen on row 4 stores type 3 and position 4, and after
            // returning with access granted requestSetAs(3, 4) goes on to the storage permission
            // check.
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionPosition != -1) {
                    requestSetAs(permissionType, permissionPosition);
                }
            }
            else {
                permissionType = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Start setting a ringtone using SetRingtoneService.
     * @param position The position of the track in the currentPlaylist to use for setting the ringtone.
     * @param ringtoneType The type of ringtone as defined in the RingtoneManager class
     */
    private void startSetRingtone(int position, int ringtoneType)
    {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for ringtones a phone. Each failure shows a toast naming the ringtone
        // type and stops; success passes the item, the playlist folder and the type to
        // SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem item = (currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the type of ringtone as a string. These strings are used for toast messages to the user.
     * @param ringtoneType The type of ringtone. See the '_TYPE' constants in RingtoneManager.
     * @return The type of ringtone as string.
     */
    private String getTypeLabel(int ringtoneType)
    {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, and the callers here only pass those three.
        int id = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The named file holds the shuffle and repeat modes; savePreferences and updateList use the
     * separate activity-private getPreferences store for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.samo_zaein.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 for no such row saved as 0, plus the playback
     * state name and current index; does nothing before onCreate has created layoutManager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAgeMs limits how old a saved playlist file may be; callers pass one day (1000 * 60 * 60 *
     * 24 = 86,400,000 ms) or 0.
     */
    private void requestPlaylistLoad(long maxAgeMs)
    {
        Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.LOAD", null, this, Audio566903_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566903_playlist.json");
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with the
     * player's state, off the main thread. Everything is read through the activity field, which
     * has to be assigned before execute; otherwise doInBackground throws NullPointerException. The
     * Boolean result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio566903 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
            // redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Without a bound cache service or a playlist the result is false. With the audio
            // service bound, playing states are synced as well as downloaded flags; without it,
            // only the flags.
            boolean needsUpdate = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and the current-item block below is skipped because it also
                    // requires playlistMatches.
                    AudioItem currentItem = (playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on every item so onStop's cancel ends it between
                    // items.
                    final int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);
                        // Entries without a cache record skip the reconciliation but still take
                        // part in the current-item update below.
                        if (activity.cacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked downloaded whose file is gone, or whose cache is
                            // disabled, loses the flag.
                            if (cacheItem.downloaded) {
                                // if the file is supposed to be there but isn't actually present, we mark the item as not downloaded
                                if (!(cacheIsEnabled && activity.isCachedFilePresent(cacheItem.uri))) {
                                    activity.cacheService.setDownloadedFlag(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The reverse mismatch: state DOWNLOADED but flag false. A present
                                // file sets the flag; a missing one resets the state to NONE.
                                // Either way the list needs redrawing.
                                if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.uri)) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED items start downloading only when auto-download is on and the
                            // item is cacheable and not a live stream. A PLAYING or STREAMING
                            // record that is not the service's current item of this playlist is
                            // marked STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrentItem)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // the current item's cache state follows the player state
                        if (playlistMatches && isCurrentItem) {
                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves
                            // the record alone and skips needsUpdate.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            needsUpdate = true;
                        }
                    }
                }
                else {
                    // Service not bound: the same downloaded-flag reconciliation as above, without
                    // state changes for playing items or queued downloads.
                    final int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.uri)) {
                                    continue; // already marked as downloaded
                                }
                                activity.cacheService.setDownloadedFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheIsEnabled && activity.isCachedFilePresent(cacheItem.uri)) {
                                    activity.cacheService.setDownloadedFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needsUpdate = true;
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(needsUpdate);
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, then chooses how the
     * playlist is obtained: a manager job already running is left to finish, an expandable
     * playlist is requested from the manager, and a fixed one is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566903_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // This activity is the click listener of every control; onClick dispatches on the view id.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not yet resolved; it is resolved once here.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // restoringTrackInfo is true when the info dialog was showing or a lookup was in progress
        // at save time; a true value makes the playlist load skip the one-day cached version.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra leaves autoPlayTrack at -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist, and only the refresh state is restored here.
        boolean loading = Audio566903_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio566903_track_types, R.array.Audio566903_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // use a saved playlist up to a day old, unless track info is being restored
                boolean useCachedVersion = !showingTrackInfo && !restoringTrackInfo;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; while track info is being
                // restored, 0 is passed instead.
                long maxAgeMs = (useCachedVersion ? (1000L * 60L * 60L * 24L) : (0L));
                requestPlaylistLoad(maxAgeMs);
            }
            else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays, with the saved shuffle and repeat modes, so no manager round trip
                // is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio566903/playlist_1006942_841869_566903";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio566903_track_files, R.array.Audio566903_track_titles, R.array.Audio566903_track_descriptions, R.array.Audio566903_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                updateList(); // Must be called after currentPlaylist is set
            }
        }
        else {
            // With saved state these flags were already restored above, so they are only worked
            // out on a fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio566903_track_types, R.array.Audio566903_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio566903_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColors to take the text colour from the toolbar theme; onToolbarSwatchReady
        // later reapplies with the swatch colour.
        applyColors(-1);
    }

    // override to update the color of everything as needed
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        // -1 means no swatch background, so the controls keep their current background and only
        // the text colour is reapplied.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTextColor);
    }

    /**
     * -1 is the not-set value: the toolbar theme's text colour is used instead, and if there is no
     * toolbar theme activeColor keeps its previous value. Since -1 is also the int for opaque
     * white (0xFFFFFFFF), a pure white swatch text colour takes the theme path. inactiveColor is
     * derived from activeColor through the theme when one exists.
     */
    private void applyColors(int titleTextColor)
    {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeAttrs.getTextColor(ThemeAttrs.wrapTheme(this, toolbarTheme));
                activeColor = titleTextColor;
            }
        }
        else {
            activeColor = titleTextColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start inactive here; updateModeIndicators tints
        // whichever mode is on.
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The pending lookup is cancelled and forgotten so its result is not applied to this
        // destroyed instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // Dropped only here; onStop unbinds but keeps the reference.
        audioService = null;

        // The blink timer reposts itself on the main thread until it is stopped.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE so the service is created if needed; the START action and a
        // player type of 0 go with the intent.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when absent, so starting twice without a stop does not
        // register duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.samo_zaein.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter pFilter = new IntentFilter("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pFilter.addAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pFilter.addAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pFilter.addAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pFilter.addAction("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.ERROR");
            pFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, pFilter);
            }
        }

        // Runs before the new connection arrives: on a first start audioService is null and the
        // stopped state is shown; after a restart the reference kept from before is used.
        refreshPlaybackUi(); // sets the correct UI based on current/last state
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are rechecked. An EXPANDED status leads to a new expansion; a
        // SAVED status reloads the saved file if it is under one day old.
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio566903_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so updateList can scroll back to it.
        savePreferences();
        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved first, unless the manager is already saving or expanding, so the
        // service and receivers are still in place while the request goes out.
        if (playlistIsExpandable && !Audio566903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancel any cache sync task
        if (cacheSyncTask != null) {
            // Cancelling here stops the sync loop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed connection is unbound; serviceBinding is reset with it so onStart will
        // bind again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service, then sends the service's own play action
            // with the current index and player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // With the service holding this playlist, previous and next are its actions;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    // a local change, so the list has to be refreshed here
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    // a local change, so the list has to be refreshed here
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, showing a
                // toast for each step.
                Playlist.RepeatMode loopMode = getRepeatMode();
                switch (loopMode) {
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
     * Two states. When the service holds this playlist, the seek bar is enabled, sized to the
     * track duration, placed at the current position, given a seek listener, and the progress loop
     * is restarted if playing. Otherwise everything is reset to 0:00, the title shows no_track,
     * blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the title is empty or no_track; playTrack clears titleView to
                    // force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as 0 and 0:00; a duration of -1 likewise gives
                    // 0:00.
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. User drags seek only while this playlist
                // is active, but the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updateControls(audioService.isPlaying());
                return;
            }
            // Reached when there is no service, it holds another playlist, or it is not bound yet.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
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

    private void savePlaylistToFile()
    {
        final Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.SAVE", null, this, Audio566903_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566903_playlist.json");
        // The playlist goes to the manager through its static setter, not through the intent; only
        // the file name is sent as an extra.
        Audio566903_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Any broadcast while the service holds another playlist, or none, is ignored, so
            // another list's playback does not change these controls.
            if (!isPlaylistActive()) {
                // broadcasts that are not about our playlist are ignored
                return;
            }
            if ("com.selvario.kou.samo_zaein.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.STATE");
                intent.getIntExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing counts as playing for the buttons and resets progress to 0:00; the
                    // title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        // A real title is blanked on stop, while no_track is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reloads duration and position and restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    // The paused state is shown by the blinking time label.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update the adapter to show which item is playing, paused or queued
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show playing, paused or queued markers, so the whole list is redrawn after
                // any state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvario.kou.samo_zaein.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0; nothing happens before the seek bar is
                // looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvario.kou.samo_zaein.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.selvario.kou.samo_zaein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.NOW_PLAYING_TEXT");

                // Example: while stopped with "Song A" shown, new text "Song B" becomes an empty
                // title; with no_track shown, it is displayed. Null or empty text always becomes
                // no_track.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // don't show new text while stopped
                        newText = "";
                    }
                }
                else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            }
            else if ("com.selvario.kou.samo_zaein.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selvario.kou.samo_zaein.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a null message leaves the title unchanged.
                final String errorMessage = intent.getStringExtra("com.selvario.kou.samo_zaein.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.selvario.kou.samo_zaein.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvario.kou.samo_zaein.SetRingtoneService.ERROR".equals(action)) {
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

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace currentPlaylist,
     * keep the saved shuffle and repeat modes, are synced into the service and shown; a missing
     * saved file triggers an expansion; an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The user may have been looking at a different playlist when the load started.
                boolean isActivePlaylistSameAsNew = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // The modes are read before the new list replaces currentPlaylist, so the user's
                // choices override those stored in the loaded file. The decision just above is
                // also made against the old list.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio566903_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    // syncPlaylist runs before updateList so the new list already carries the
                    // service's current index when the rows are drawn and any auto-play starts.
                    syncPlaylist(currentPlaylist);
                    updateList();
                    // A track info lookup that waited for the playlist starts now.
                    if (gettingTrackInfo != null && trackInfoTask == null) {
                        // Restarts a lookup that onPrepareDialog left waiting for the playlist.
                        showDialog(3);
                    }
                    updateModeIndicators();
                    // The loaded list is saved straight back so the file reflects the modes and
                    // current index just applied.
                    savePlaylistToFile(); // save the updated list
                    if (isActivePlaylistSameAsNew) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // The blink is restarted because refreshPlaybackUi does not start it for a
                    // paused player.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The user may have been looking at a different playlist when the expansion started.
                boolean isActivePlaylistSameAsNew = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Same steps as the loaded case, except that the manager saves the expanded list
                // and the playback controls are not refreshed; the refresh animation is stopped
                // even when no playlist arrived.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio566903_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    // A track info lookup that waited for the playlist starts now.
                    if (gettingTrackInfo != null && trackInfoTask == null) {
                        showDialog(3);
                    }
                    updateModeIndicators();
                    if (isActivePlaylistSameAsNew) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; a status that is not a PlaylistStatus name makes
                // valueOf throw. Only an expansion error changes the screen, by ending the refresh
                // animation.
                final String statusString = intent.getStringExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Creates the adapter on the first call and swaps the playlist into it afterwards, scrolls to
     * the saved position, then starts any pending auto-play.
     */
    private void updateList()
    {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio566903));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service, autoPlayTrack is kept so onServiceConnected can play it later.
        if (currentPlaylist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            // playlistAlreadySet is true when the service already holds this playlist. Playback starts only
            // if the service is stopped, or paused on a different list, so a paused session on
            // this list is not restarted.
            boolean playlistAlreadySet = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            // Example: launched with AutoPlayTrack 2 while the service is paused on another list,
            // track 2 plays; paused on this same list, nothing restarts, but the request is still
            // cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadySet)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay) {
            // Same rule as above for pendingAutoPlay, always with track 0.
            boolean playlistAlreadySet = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadySet)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        // Reached only after one of the auto-play branches ran, so both requests are used up.
        pendingAutoPlay = false;
    }

    /**
     * Moves the service's position into the newly loaded list and hands that list to the service.
     * When the service holds a list that neither matches currentPlaylist nor is the same playlist,
     * the service is left untouched.
     */
    private void syncPlaylist(Playlist andromoPlaylist)
    {
        // Update the service's playlist to match the newly loaded one
        if (audioService != null && andromoPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service's list already matches, no index is copied; the playback state
                // is still copied below.
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(andromoPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item there is the track the
                    // service reports as current. Otherwise the track is searched in the new list,
                    // first as an item and then by uri. Example: index -1 with current item at uri
                    // U found at row 5 in the new list makes row 5 current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // fall back to locating the current audio item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = andromoPlaylist.indexOf(item);
                            if (index == -1) {
                                index = andromoPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (andromoPlaylist.isValidIndex(index)) {
                        andromoPlaylist.setCurrentIndex(index);
                    }
                }
                andromoPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or held this playlist; the service then plays
            // from the new instance.
            audioService.setPlaylist(andromoPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Publishes an empty playlist shell carrying the path, load mode, saved modes and owner class
     * through the manager's static setter, then sends the resource array ids and asks for a save
     * once expanded. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selvario.kou.samo_zaein.Audio566903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566903_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio566903/playlist_1006942_841869_566903";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio566903_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566903_track_files);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566903_track_titles);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566903_track_descriptions);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566903_track_types);
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.FILENAME", "Audio566903_playlist.json");
        intent.putExtra("com.selvario.kou.samo_zaein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the local current index first so the row highlight follows even when no service is
     * available. Playback needs both an adapter item at the position and a service reference.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the new track's now-playing text.
            titleView = null;
            // When not connected, the play intent is also used to bind; onServiceConnected then
            // refreshes the UI, so no refresh is done here.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The submenus mirror the saved modes: SEQUENTIAL checks the off item and any
                // other shuffle mode the on item; repeat modes other than ONE_TRACK and ALL_TRACKS
                // check off.
                int i = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = sub.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode loopMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (loopMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when the refresh action is kept, and a start deferred by
        // startRefreshAnimation is replayed now that the item exists.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Refresh is only shown when the playlist can be expanded
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            // This item only ever shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position before the expansion replaces the list, so updateList can
            // scroll back.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String postText = "";
                // With a track loaded, the text is listening_to plus the now-playing text (unless
                // empty or no_track), followed by the item's uri when it is shareable. Otherwise
                // the local current item is formatted by getNowPlayingText. Empty text falls back
                // to listening_to with the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        postText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (postText.length() > 0) {
                            postText += (" ");
                        }
                        postText += (currentItem.uri);
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    postText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (postText.length() == 0) {
                    postText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report unhandled, so super also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items carry the list position as their item id and the action as their group id;
        // see onCreateItemContextMenu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6, track info: the item is stored and the progress dialog is shown, whose
            // onPrepareDialog starts the lookup.
            case 6: {
                // track info
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        gettingTrackInfo = selectedItem;
                        showDialog(3); // progress dialog
                    }
                }
                break;
            }
            // Groups 1 to 3 set the item as ringtone, notification or alarm sound; the settings
            // permission is obtained first when needed, then the storage permission inside
            // requestSetAs.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Group 4 shares the selected item's formatted text, falling back to the app name when
            // the text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String postText = getNowPlayingText(selectedItem);
                            if (postText.length() == 0) {
                                postText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Group 11, download then play: only cacheable, non-live items qualify. A
            // PendingIntent for the play action, carrying a second PendingIntent that reloads the
            // playlist file, is given to the cache service to fire when the download finishes.
            case 11: {
                // download and play when done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // requests for different tracks are not merged into one PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.selvario.kou.samo_zaein.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_MANAGER_PREFIX", Audio566903_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.samo_zaein.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio566903_PlaylistManager.createLoadIntent(this, "Audio566903_playlist.json");
                        playIntent.putExtra("com.selvario.kou.samo_zaein.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise it goes through a started-service intent with the same uri
                            // and auto-play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntentPending);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.example.samo_zaein.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.samo_zaein.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.samo_zaein.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.samo_zaein.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads only, under the same cacheable and non-live rule, with no
            // auto-play.
            case 12: {
                // download only
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.example.samo_zaein.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.samo_zaein.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.samo_zaein.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download only while the cache service is bound.
            case 13: {
                // cancel download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at the position.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the row
            // is its current track.
            case 16: {
                // pause, only if the player is active on this track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop, only if the player is active on this track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Group 18: on the active track the player seeks to 0 and the cached progress is
            // cleared; on any other track only the cached progress is cleared, which needs the
            // cache service. The list is redrawn only when something changed.
            case 18: {
                // reset track position
                if (audioService != null && currentPlaylist != null) {
                    boolean notifyItemChanged = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.uriAt(position), 0);
                        }
                        notifyItemChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.uriAt(position), 0);
                        notifyItemChanged = true;
                    }
                    if (notifyItemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly when bound, otherwise through a DELETE
            // intent to AudioCacheService.
            case 19: {
                // delete cached file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.example.samo_zaein.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.samo_zaein.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String getNowPlayingText(AudioItem item)
    {
        String postText = "";
        // Example: title "Song", album "A", artist "B" and no year give "Song (A, B)"; with
        // none of the three, the result is just "Song". A web URI is appended after a space.
        // Without a title, the raw URI is used, web or not. The result is always wrapped in
        // listening_to, even when it is empty.
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // More examples: album "A" with year "Y" gives "Song (A, Y)"; artist "B" with
                    // year "Y" gives "Song (B, Y)"; year alone gives "Song (Y)".
                    postText = title + " (";
                    if (hasAlbum) {
                        postText += album;
                        if (hasArtist) {
                            postText += ", " + artist;
                        }
                        if (hasYear) {
                            postText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        postText += artist;
                        if (hasYear) {
                            postText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        postText += year;
                    }
                    postText += ")";
                }
                else {
                    postText = title;
                }
                // Append the item's URI if it has one to share
                if (item.hasShareableUrl()) {
                    if (postText.length() > 0) {
                        postText += (" ");
                    }
                    postText += (item.uri);
                }
            }
            else {
                String audioUri = item.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    postText = item.uri;
                }
            }
        }
        postText = getString(R.string.listening_to, postText);
        return postText;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown while
     * a lookup runs; both are managed dialogs, so onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog with OK or cancel clears showingTrackInfo, so
                        // the dialog is not rebuilt after recreation.
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                alertBuilder.setOnCancelListener(cancelListener);
                return alertBuilder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the item; with no task running, nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3); // dismiss the progress dialog
                        }
                    }
                };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, fills each section from the stored track info. For dialog 3, starts the lookup
     * that fits the item: stream metadata for live streams, tags from an asset file, or tags from
     * a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section shows its heading, divider and text together when its value is
            // non-empty and hides all three otherwise; a missing title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the scroll position of the description
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the dialog has laid out its
                            // content; scrolling earlier would act on an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // With no item there is nothing to look up, and the progress dialog is dismissed
            // through the handler.
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml is not asked again and shows the
                    // basic info straight away; a null uri also takes that path.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        AudioItemSelectListener listener = new AudioItemSelectListener(item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                gettingTrackInfo = item;
                TrackInfoCallback callback = new TrackInfoCallback(item);
                if (item.isAsset()) {
                    // A lookup restored before the playlist is loaded again waits for it; the
                    // playlist receiver starts it then.
                    if (currentPlaylist == null) {
                        // Waits for the playlist, because the asset path is built from its folder.
                        return;
                    }
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        final String folder = currentPlaylist.folder;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder uses the uri as it is.
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + '/' + uri;
                        }
                        assetTask.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // basic info is shown from the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(item));
                        }
                    }
                } else {
                    StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable());
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then does all dialog work on the handler's thread. A result
     * that is neither null nor the shared empty TrackInfo2 adds the song title and a block of
     * stream status, listener counts and bitrate; otherwise only the item's title is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3); // dismiss the progress dialog
                    if (info != null && info != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? (item.title + line + line + info.getSongTitle()) : item.title);

                        // A status of 0 reads as offline; any other value reads as online.
                        String status = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status + line + listeners + line + peak + line + max + line + bitRate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no artist, album or year, so these are emptied and
                    // their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // start it at the top of the scrollview
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // trackInfoScrollY is reset and showingTrackInfo set before showDialog,
                    // because onPrepareDialog reads both.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    private boolean isNewBadHtml(String url)
    {
        // False for a null uri, or for the uri whose lookup last came back empty.
        return (url != null && !url.equals(lastBadHtml));
    }

    // Receives the stream metadata for a live stream
    private final class AudioItemSelectListener implements TrackInfoTask.Listener
    {
        /**
         * The item is kept so the callback can record which stream failed and title the dialog.
         */
        private final AudioItem item;

        AudioItemSelectListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info)
        {
            // The empty info means the lookup failed: the stream is remembered in lastBadHtml, so
            // onPrepareDialog does not ask it again.
            if (info == TrackInfo2.empty()) {
                // The check compares by reference with the shared empty instance, so only that
                // instance marks the stream as failed.
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, info);
        }
    }

    // Receives the tags read from an asset or a remote file
    private final class TrackInfoCallback implements TrackInfoTask.TagsListener
    {
        /**
         * Tags come back from an asset or remote-file lookup and go directly into the info dialog.
         */
        private final AudioItem item;

        TrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTagsRead(String title, String artist, String album, String year)
        {
            // The lookup state is cleared and the progress dialog removed before the info dialog
            // opens, so cancelling the progress dialog no longer affects this finished lookup.
            trackInfoTask = null;
            gettingTrackInfo = null;
            removeDialog(3); // dismiss the progress dialog
            // An empty or null tag title falls back to the playlist title; null album, artist or
            // year simply hide their sections.
            trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    // Shows the basic track info when the asset could not be opened
    private final class TrackInfoRunnable implements Runnable
    {
        /**
         * Posted through the handler when an asset cannot be opened, so the basic info dialog
         * opens after the failed lookup has been cleared.
         */
        private final AudioItem item;

        TrackInfoRunnable(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void run()
        {
            showTrackInfo(item, TrackInfo2.empty());
        }
    }

    // Dismisses the progress dialog when there is no item to get info for
    private final class TrackInfoErrorRunnable implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(3);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row starts playing through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // Builds the long-press menu with group id as the action and item id as the position, the
        // scheme onContextItemSelected decodes. Rows outside the playlist get no menu, and the
        // ringtone entry appears only on a device with a phone.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(pos)) {
            AudioItem item = currentPlaylist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // "Track Info" context item
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
