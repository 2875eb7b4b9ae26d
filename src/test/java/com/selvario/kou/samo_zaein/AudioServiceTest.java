/*
 * Tests the playback service by driving one bound instance with start-command intents and checking
 * both its getters and the local broadcasts it sends. Robolectric's shadow media player gives
 * every source a 10,000 ms duration and ready-at-once preparation, and each player created is
 * recorded so tests can check the one for a given track. The playlist helper builds playlists of
 * asset and remote tracks, send delivers an action with a fresh start id and drains the main
 * looper, and last and states read the collected broadcasts. Only the main looper is idled, so
 * every posted callback and broadcast has landed before the asserts that follow send or idle.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the actions, extras and broadcasts of the playback service; here it equals the
     * package name.
     */
    private static final String P = "com.selvario.kou.samo_zaein.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the service sends, in order; only anUnplayableSourceEndsInError clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per player created; the tests expect a new player each time a track is loaded, but
     * not on resuming after a pause.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Incremented before each startCommand, so each command gets an id one above the last.
     */
    private int startId;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay, so every source lasts 10,000 ms and
        // is ready without delay; idling 10,000 ms of looper time plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as the screens bind it, with the START action.
        controller = Robolectric.buildService(AudioService.class).create();
        // The service is bound with the START action and player type 0, and the test keeps the
        // instance held by the binder's serviceReference.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
    }

    private Playlist playlist(Playlist.ShuffleMode shuffleMode, String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "silence.wav" : "https://media.test/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio566881/playlist_1006942_841869_566881", "Songs");
        // The notification's content intent opens this class, as the first test checks.
        expander.ownerClassName = P + "Audio566881";
        expander.shuffleMode = shuffleMode;
        return expander.addTracks(files, titles, new String[types.length], types).build();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // A negative track sends neither a track index nor a player type, as PAUSE, NEXT, PREVIOUS
        // and STOP are sent.
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast with that action, or null if none was sent.
     */
    private Intent last(String broadcast) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * The STATE extra of every STATE_CHANGED broadcast so far, in order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesSeeksAndMovesBetweenTracks() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, "asset", "remote");
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A first PLAY goes through Preparing and then Playing, with no other state broadcast
        // before them.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        // Track 0 is an asset, so it is not streamed, and its duration comes from the media info
        // provider.
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // While playing it is in the foreground; the notification opens the playlist's screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio566881", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertFalse(players.get(0).isReallyPlaying());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // Resuming after the pause reused the first player instead of creating another.
        assertEquals(1, players.size());
        service.seekTo(4000);
        // The seek is confirmed through a posted callback, so the looper is idled before the
        // position and its broadcast are checked.
        idle();
        assertEquals(4000, service.getPosition());
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // NEXT loaded track 1 into a second player with its remote URL as data source.
        assertEquals(DataSource.toDataSource("https://media.test/1.mp3"), players.get(1).getDataSource());
        assertEquals("Track 1", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(0), service.getCurrentItem());

        send("STOP", -1);
        assertTrue(service.isStopped());
        // Once stopped the position reads -1 and the foreground notification is gone.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startPositionAppliesToTheNextTrackLoaded() {
        service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, "remote", "remote"));
        // Set before PLAY, this position applies to the track then loaded, here index 1.
        service.startPosition = 3000;
        send("PLAY", 1);
        assertEquals(3000, service.getPosition());
        send("STOP", -1);
        // A seek while stopped is kept and applies to the next track loaded, so track 0 starts at
        // 2000.
        service.seekTo(2000);
        send("PLAY", 0);
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, "remote", "remote");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Idling the full 10,000 ms ends track 1; ONE_TRACK replays the same index, and the replay
        // runs on a second player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(players.get(1).isReallyPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, track 0 ends and 1 follows; when the last track ends playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleChangesTheOrder() {
        // Twelve tracks make it unlikely that the shuffled order comes out the same as the sorted
        // one.
        String[] types = new String[12];
        Arrays.fill(types, "remote");
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, types);
        service.setPlaylist(playlist);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // With no current track, as on a new screen, PLAY starts the first of the play order.
        send("PLAY", playlist.getCurrentIndex());
        List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        for (int i = 1; i < types.length; i++) {
            send("NEXT", -1);
            order.add(playlist.getCurrentIndex());
        }
        // Over twelve plays every index appears once, so the shuffle visits each track.
        assertEquals(types.length, new HashSet<>(order).size());
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertNotEquals(sorted, order);
    }

    @Test
    public void anUnplayableSourceEndsInError() {
        // Setting this data source on a player now throws the IOException, so track 0 cannot be
        // loaded.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.test/0.mp3"), new IOException("gone"));
        service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, "remote", "remote"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // The error message names the failed track by its title.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Track 0"));
        // An error the player reports while playing ends the same way.
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // Cleared so that states() shows only what follows the player's error.
        broadcasts.clear();
        // Calls the last player's error listener with what 1 and extra 0, as if the player failed
        // while playing.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        idle();
        assertTrue(service.isStopped());
        // A player error while playing sends a single Stopped state.
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Track 1"));
    }

    @Test
    public void aPlayForAnotherPlaylistStartsOnceItsManagerHasLoadedIt() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, "remote", "remote");
        // The manager's LOAD intent, wrapped in an immutable PendingIntent so the service can
        // start it when it lacks the requested playlist.
        Intent load = new Intent(P + "Audio566881.PlaylistManager.action.LOAD").setClassName(app, P + "Audio566881_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio566881.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        // The service held no playlist with this id, so it started the load intent and did not
        // start playing.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // Handing over the loaded playlist runs the waiting play of track 1 once the main looper
        // idles.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A failed save of the manager goes by; a playlist it cannot load ends the play in ERROR.
        controller.withIntent(play.putExtra(P + "extra.PLAYLIST_ID", "Audio566881/other")).startCommand(0, ++startId);
        String manager = P + "Audio566881.PlaylistManager.broadcast.";
        // An ERROR with status ERROR_SAVING is a failed save, so the track already playing keeps
        // playing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(manager + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "PlaylistManager.extra.STATUS", "ERROR_SAVING"));
        idle();
        assertTrue(service.isPlaying());
        // PLAYLIST_NOT_LOADED ends the waiting play: the service stops and broadcasts an error
        // naming the title from the TITLE extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(manager + "PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Track 1"));
    }
}
