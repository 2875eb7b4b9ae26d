/*
 * Plays one track at a time: load builds a fresh MediaPlayer and prepares it asynchronously, and
 * onPrepared starts it unless a pause came in between. The state field drives everything visible:
 * setState mirrors it into the playlist, broadcasts STATE_CHANGED and moves the service in or out
 * of the foreground. Commands arrive as start intents or through the binder, and the static
 * onPlaylistLoaded and onPlaylistExpanded calls reach the running instance by posting onto the
 * main thread. A PLAY for a playlist the service does not hold yet waits as pending until that
 * playlist's manager reports it loaded or failed.
 */
package com.selvario.kou.samo_zaein;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;

/**
 * The app's player: a started and bound service that plays the tracks of one Playlist with a
 * MediaPlayer (asset tracks from the app's assets, remote files and live streams from their URL),
 * follows the playlist's repeat and shuffle modes, and reports its state to the screens through
 * local broadcasts. While a track plays it runs in the foreground with a notification that opens
 * the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing also means "start when ready"; Paused with no prepared player means the track is
     * still loading but will not start.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Actions, extras and broadcasts all start with this prefix, for example PREFIX +
     * "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.selvario.kou.samo_zaein.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 566800;

    // The running service, for the static calls of the playlist managers.
    private static volatile AudioService instance;

    // The position in ms the next prepared track starts from; 0 plays it from its start.
    public int startPosition;

    /**
     * A main-looper handler: the static callbacks may come from any thread, and they post here so
     * that their work runs on the main thread, like the service's lifecycle calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and resuming all
     * depend on it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Taken from each PLAY intent and sent back unchanged in every STATE_CHANGED broadcast.
     */
    private int playerType;
    // Whether a deferred play still starts once its playlist has loaded; clients that take over
    // playback clear it.
    private boolean autoResume;
    /**
     * Id of the playlist a deferred PLAY waits for, or null when nothing waits; pendingTrack and
     * pendingTitle belong to it.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private String pendingTitle;
    /**
     * Listens for the awaited manager's failure broadcasts, and is registered only while a play is
     * pending.
     */
    private BroadcastReceiver managerReceiver;

    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is null when no service is running, and the playlist is then dropped.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * The managers pass the playlist as it was before expanding. A stopped service that still
     * holds that copy lets it go, so that the next screen to bind hands it the expanded one
     * instead of adopting the outdated list from the service.
     */
    public static void onPlaylistExpanded(final Playlist outdated) {
        final AudioService service = instance;
        if (service != null && outdated != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An identity check: only the exact outdated object is dropped, and only while
                    // nothing plays from it.
                    if (service.playlist == outdated && service.state == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static calls reach only a created service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            // TRACK_INDEX defaults to the playlist's current index, or to 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAYLIST_ID naming a playlist the service does not hold defers the play; without
            // the extra, or for the playlist already held, it plays now.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playAfterLoading(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                // Only a true result from previous or advance changes the track.
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // cancelPending unregisters any pending receiver. instance is cleared only if no newer
        // service has replaced it.
        releasePlayer();
        cancelPending();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over the list to play from; the track playing now goes on until another is played. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    /** True while the loaded track comes from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The loaded track's position in ms, or -1 when no track is loaded. */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's length in ms, or -1 when it is unknown (no track, or a live stream). */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Seeks the loaded track; with none loaded, the next track to load starts there. */
    public void seekTo(int position) {
        // For example, seekTo(30000) with no track loaded makes the next onPrepared start 30 s in.
        // POSITION_CHANGED is broadcast in both cases.
        if (isTrackLoaded()) {
            player.seekTo(position);
        } else {
            startPosition = position;
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcast(intent);
    }

    /** The track last loaded, which stays after a stop; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when it has none), or "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A title of "" or null falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Resumes the paused track when index names it, keeps a playing one, and loads any other.
    private void play(int index) {
        // For example, a TRACK_INDEX of -1 or one past the end resets the index and lets advance
        // pick the first track of the play order.
        if (playlist != null && !playlist.isValidIndex(index)) {
            // No track named: the first of the play order.
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Still invalid, as with an empty playlist or no playlist at all: the play fails and the
        // service stops.
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail("No track to play");
            return;
        }
        AudioItem item = playlist.getItem(index);
        // When the item is the same track as the one loaded and the service is not stopped: Paused
        // and prepared resumes; Paused while still preparing switches back to Preparing, so
        // onPrepared starts it; Playing or Preparing stay as they are. A stopped service always
        // reloads.
        if (player != null && item.matches(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Paused) {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        load(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves the track paused.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // cancelPending comes first, so a playlist load still in flight cannot start playing after
        // the stop.
        cancelPending();
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf ends the service only once no client is bound.
        stopSelf();
    }

    // After previous or next has moved the playlist's index: a stopped service only reports the
    // new track, otherwise it plays it.
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        } else {
            load(playlist.getCurrentIndex());
        }
    }

    private void load(int index) {
        // Only one MediaPlayer exists at a time; the old one is released before the new track's
        // broadcasts go out.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Screens hear of the new track before it is prepared, even if it then fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Any item that is not an asset, remote or live, plays from its uri.
            streaming = !currentItem.isAsset();
            if (streaming) {
                player.setDataSource(currentItem.uri);
            } else {
                // For example, folder "music" and uri "a.mp3" open assets/music/a.mp3. The
                // descriptor may be closed right after setDataSource returns.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            }
            // The state becomes Preparing before prepareAsync, so that onPrepared, which comes
            // later, finds it and starts the track.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad uri ends in fail, which stops the service with an ERROR
            // broadcast.
            fail("Unable to play " + getNowPlayingText());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The start position is used once and then reset, so later tracks start from 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause during preparation left the state Paused, so the track stays loaded but silent
        // until play resumes it.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the playlist's repeat mode picks what follows: the same track (ONE_TRACK),
     * the next one, from the last back to the first (ALL_TRACKS), or nothing after the last (OFF),
     * which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            load(playlist.getCurrentIndex());
        } else {
            // After the last track, stop releases the player and ends the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Unable to play " + getNowPlayingText());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Stops, then reports the message; the screens show it in place of the cleared title.
    private void fail(String message) {
        // Reached from load, onError and failPending; each path leaves the service stopped and
        // stopping itself.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so a failed load leaves no stale prepared or
        // streaming flag.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so the playlist carries the service's current state.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // Every state change also reposts or removes the notification.
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only intents whose
        // categories it lists.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Foreground with a notification while preparing or playing; paused, the notification stays
    // but may be dismissed; stopped, it goes.
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so this is
            // repeated on every update; IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null) {
            builder.setContentText(playlist.name);
        }
        // The notification opens the playlist's owning screen with fromNotification set; with no
        // owner class, tapping it opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists from Android M.
            int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        Notification notification = builder.build();
        // When Paused, the service leaves the foreground but keeps the notification, then reposts
        // it as not ongoing under the same id, which lets the user swipe it away. Preparing and
        // Playing go back into the foreground.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * A PLAY for a playlist the service does not hold (sent once a download has finished, maybe
     * with no screen open) has that playlist's manager load it; the track starts when the
     * manager hands the loaded playlist to onPlaylistLoaded, unless a client has taken over.
     */
    private void playAfterLoading(Intent intent, String playlistId, int index) {
        // The caller supplies how to load the playlist (a PendingIntent) and the manager's
        // broadcast prefix. For example, prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED"
        // and "p.broadcast.ERROR".
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // A newer deferred play replaces an older one along with its receiver.
        cancelPending();
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
        // Set for every deferred play; a client that calls setAutoResume(false) before the load
        // ends keeps the loaded playlist from starting.
        autoResume = true;
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                // The manager's ERROR counts only when its status tells of a failed load.
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // For example, an ERROR carrying "p.extra.STATUS" = "ERROR_LOADING" fails the
                    // play, an ERROR with another status does not, and PLAYLIST_NOT_LOADED always
                    // does.
                    boolean failed = broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED");
                    Bundle extras = broadcast.getExtras();
                    for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
                        Object status = extras.get(key);
                        failed |= key.endsWith("extra.STATUS") && (PlaylistStatus.ERROR_LOADING.name().equals(status)
                                || PlaylistStatus.CANCELLED_LOADING.name().equals(status));
                    }
                    if (failed) {
                        failPending();
                    }
                }
            };
            // Registered before the load intent is sent, so no failure broadcast is missed.
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        if (loadIntent == null) {
            // Without a load intent the playlist can never arrive, so the play fails at once.
            failPending();
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failPending();
        }
    }

    private void failPending() {
        // The title is read before cancelPending. With no TITLE extra, the message is "Unable to
        // load the playlist of the track".
        String title = pendingTitle != null ? pendingTitle : "the track";
        cancelPending();
        fail("Unable to load the playlist of " + title);
    }

    // Drops a deferred play and stops listening to its manager.
    private void cancelPending() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // A loaded playlist either starts the deferred play waiting for it, or, as a newer copy of
    // the playlist the service holds, replaces it with the service's track, modes and state.
    private void adoptPlaylist(Playlist loaded) {
        // A deferred play takes the loaded playlist only while autoResume still holds; otherwise
        // the wait is simply dropped.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            cancelPending();
            if (autoResume) {
                setPlaylist(loaded);
                play(pendingTrack);
            }
        } else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded)) {
            // For a newer copy of the held playlist, the current track is looked up by indexOf. If
            // it is absent (-1), the loaded playlist keeps its own index. Shuffle and repeat modes
            // carry over from the held copy.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.repeatMode = playlist.repeatMode;
            setPlaylist(loaded);
        }
    }
}
