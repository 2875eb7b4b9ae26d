package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio566881 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566881Test {

    private static final String REMOTE = "https://example.com/audio/Audio566881/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private volatile boolean serving = true;
    private HttpServer server;
    private ScreenHost<Audio566881> host;

    @Before
    public void saveThePlaylist() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] page = "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(serving ? 200 : 404, serving ? page.length : -1);
            exchange.getResponseBody().write(serving ? page : new byte[0]);
            exchange.close();
        });
        server.start();
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio566881_track_files);
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist.PlaylistExpander("Audio566881/playlist_1006942_841869_566881", "Audio 2")
                .addTracks(files, res.getStringArray(R.array.Audio566881_track_titles),
                        res.getStringArray(R.array.Audio566881_track_descriptions), res.getStringArray(R.array.Audio566881_track_types))
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio566881_playlist.json");
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (host != null) {
            host.finish();
        }
        server.stop(0);
    }

    private AudioService start(Intent launch) {
        host = new ScreenHost<>(Audio566881.class).start(launch);
        return host.service(AudioService.class);
    }

    private String shown(int id) {
        return host.screen.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) host.screen.findViewById(id)).getText().toString() : null;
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

    /** As the system's settings screen leaves WRITE_SETTINGS: granted or refused. */
    private void canWriteSettings(boolean granted) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Taps OK on the screen's question and returns the settings screen it opens. */
    private Intent confirm() {
        ((AlertDialog) ScreenHost.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        return shadowOf(host.screen).getNextStartedActivity();
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
        assertEquals("Audio 2", host.screen.getTitle().toString());
    }

    @Test
    public void aTappedRowPlaysThenPauseNextPreviousAndSeekReachTheService() {
        AudioService service = start(null);
        assertEquals("No track", shown(R.id.track_title));
        host.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Remote track", shown(R.id.track_title));
        assertEquals("1:00", shown(R.id.time_total));
        assertNull(shown(R.id.play));
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertNull(shown(R.id.pause));
        host.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Live stream", shown(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Remote track", service.getCurrentItem().title);
        // A key press moves the thumb as a drag does, by a twentieth of the track.
        host.screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        assertEquals(3, service.getPosition() / 1000);
        assertEquals("0:03", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreAppliedAndKept() {
        AudioService service = start(null);
        host.tapRow(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsArrays() {
        AudioService service = start(null);
        Playlist saved = service.getPlaylist();
        assertTrue(host.menu(R.id.refresh));
        assertNotSame(saved, service.getPlaylist());
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
        assertEquals(PlaylistStatus.SAVED, Audio566881_PlaylistManager.readStatus(host.screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReportsAndAFailedStreamIsNotAskedAgain() {
        start(null);
        Dialog dialog = trackInfo(2, "Live stream\n\nSong Title", "A live internet radio stream");
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        serving = false;
        assertNull(field(trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        serving = true;
        assertNull(field(trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        tags(REMOTE, "Remote Artist", "Remote Album", "2005");
        start(null);
        Dialog dialog = trackInfo(0, "Silence", "A short silent clip bundled with the app");
        assertEquals("Asset Artist", field(dialog, R.id.artist_text));
        assertEquals("Asset Album", field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        dialog = trackInfo(1, "Remote track", "An audio file from the web");
        assertEquals("Remote Artist", field(dialog, R.id.artist_text));
        assertEquals("Remote Album", field(dialog, R.id.album_text));
        assertEquals("2005", field(dialog, R.id.year_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultOnceAllowedAndARefusalChangesNothing() {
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
    public void theSystemSettingsPermissionIsAskedForAndARefusalChangesNothing() {
        canWriteSettings(false);
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        Intent settings = confirm();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.screen).getLastRequestedPermission());
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        settings = confirm();
        canWriteSettings(true);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.answerPermissions(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheTrack() {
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
        AudioService service = start(new Intent(app, Audio566881.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndItsFields() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        start(null);
        Dialog before = trackInfo(0, "Silence", "A short silent clip bundled with the app");
        host.recreate();
        Dialog dialog = ScreenHost.latestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertEquals("Asset Artist", field(dialog, R.id.artist_text));
        assertEquals("1999", field(dialog, R.id.year_text));
    }
}
