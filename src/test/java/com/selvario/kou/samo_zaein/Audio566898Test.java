package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Audio566898 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566898Test {

    private static final String REMOTE = "https://example.com/audio/Audio566898/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ScreenHost<Audio566898> host;

    @Before
    public void saveThePlaylist() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio566898_track_files);
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist.PlaylistExpander("Audio566898/playlist_1006942_841869_566898", "Audio 4")
                .addTracks(files, res.getStringArray(R.array.Audio566898_track_titles),
                        res.getStringArray(R.array.Audio566898_track_descriptions), res.getStringArray(R.array.Audio566898_track_types))
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio566898_playlist.json");
        ScreenHost.media(60000);
    }

    @After
    public void stopServer() {
        if (host != null) {
            host.finish();
        }
        server.stop(0);
    }

    private AudioService start(Intent launch) {
        host = new ScreenHost<>(Audio566898.class).start(launch);
        return host.service(AudioService.class);
    }

    /** The text of the screen's view id, or null while it is not visible. */
    private String shown(int id) {
        TextView view = (TextView) host.screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Lets half a second pass, one tick of the time label's blink. */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String field(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Opens the track info of a row and returns the dialog, checking its title and description. */
    private Dialog trackInfo(int row, String title, String description) {
        assertTrue(host.contextItem(row, R.string.audio_context_menu_track_info));
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, field(dialog, R.id.title_text));
        assertEquals(description, field(dialog, R.id.description_text));
        return dialog;
    }

    private static void tags(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
    }

    @Test
    public void aTappedRowPlaysThenPauseBlinksTheTimeAndNextPreviousAndSeekReachTheService() {
        AudioService service = start(null);
        assertEquals("No track", shown(R.id.track_title));
        host.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Remote track", shown(R.id.track_title));
        assertEquals("1:00", shown(R.id.time_total));
        tick();
        assertNotNull(shown(R.id.time_current));
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.GONE, host.screen.findViewById(R.id.pause).getVisibility());
        tick();
        assertNull(shown(R.id.time_current));
        host.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
        tick();
        assertNotNull(shown(R.id.time_current));
        host.click(R.id.prev);
        assertEquals("Remote track", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() {
        AudioService service = start(null);
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        host.menu(R.id.shuffle_mode_off);
        host.menu(R.id.repeat_mode_off);
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        AudioService service = start(null);
        Playlist saved = service.getPlaylist();
        MenuItem refresh = host.menuItem(R.id.refresh);
        host.screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(saved, service.getPlaylist());
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
    }

    @Test
    public void trackInfoShowsWhatALiveStreamsServerReportsAndTheTagsOfAnAssetAndARemoteFile() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        tags(REMOTE, "Remote Artist", "Remote Album", "2005");
        start(null);
        Dialog dialog = trackInfo(2, "Live stream\n\nSong Title", "A live internet radio stream");
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        dialog = trackInfo(0, "Silence", "A short silent clip bundled with the app");
        assertEquals(Arrays.asList("Asset Artist", "Asset Album", "1999", null), Arrays.asList(field(dialog, R.id.artist_text),
                field(dialog, R.id.album_text), field(dialog, R.id.year_text), field(dialog, R.id.shoutcast_text)));
        dialog = trackInfo(1, "Remote track", "An audio file from the web");
        assertEquals(Arrays.asList("Remote Artist", "Remote Album", "2005"), Arrays.asList(field(dialog, R.id.artist_text),
                field(dialog, R.id.album_text), field(dialog, R.id.year_text)));
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultOnceAllowedAndARefusalChangesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        host.answerPermissions(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        host.answerPermissions(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        start(null);
        host.tapRow(1);
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(host.contextItem(0, R.string.audio_context_menu_share));
        assertEquals("Listening to Silence", shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        AudioService service = start(new Intent(app, Audio566898.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        start(null);
        Dialog before = trackInfo(0, "Silence", "A short silent clip bundled with the app");
        host.recreate();
        Dialog dialog = ScreenHost.latestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertEquals("Asset Artist", field(dialog, R.id.artist_text));
    }
}
