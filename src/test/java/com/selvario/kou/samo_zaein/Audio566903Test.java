package com.selvario.kou.samo_zaein;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio566903 driven as a user drives it, with the real AudioService, SetRingtoneService and
 * playlist manager answering; the live-stream tests load a saved playlist whose stream is a
 * Shoutcast status page this test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566903Test {
    private static final String REMOTE = "https://example.com/audio/Audio566903/track.mp3";
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] SET_AS = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger asked = new AtomicInteger();
    private volatile String statusPage; // what the live stream's server answers on 7.html; null is a 404
    private HttpServer server;
    private ScreenHost<Audio566903> host;

    @Before
    public void setUp() throws IOException {
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, statusPage == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.finish();
        }
        server.stop(0);
    }

    private void start(Intent launch) {
        host = new ScreenHost<>(Audio566903.class).start(launch);
    }

    /** Starts the screen on a saved playlist (it loads the saved file) whose live stream is the local server. */
    private void startWithLocalStream() throws IOException {
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio566903/playlist_1006942_841869_566903", "Audio 7");
        expander.ownerClassName = Audio566903.class.getName();
        new Playlist.PlaylistLoader(expander.addTracks(new String[]{"silence.wav", REMOTE, live},
                new String[]{"Silence", "Remote track", "Live stream"}, new String[3], new String[]{"asset", "remote", "live"})
                .build()).save(app, "Audio566903_playlist.json");
        start(null);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Opens the track info of a row; the dialog is showing. */
    private Dialog trackInfo(int row) {
        assertTrue(host.contextItem(row, R.string.audio_context_menu_track_info));
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a field of the track-info dialog, null when the field is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void ok() {
        ((AlertDialog) ScreenHost.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private static void tags(String source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist of " + source);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album of " + source);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }

    private static void assertTags(Dialog dialog, String source) {
        assertEquals("Artist of " + source, field(dialog, R.id.artist_text));
        assertEquals("Album of " + source, field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
    }

    @Test
    public void aTappedRowPlaysThenPauseNextPreviousAndSeek() {
        start(null);
        host.tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        host.click(R.id.next);
        assertEquals("Live stream", service().getCurrentItem().title);
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Silence", service().getCurrentItem().title);
        SeekBar bar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        host.pump();
        assertEquals(5000, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() {
        start(null);
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ScreenHost.latestToast());
        host.menu(R.id.repeat_mode_all);
        host.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        host.recreate();
        host.menu(R.id.shuffle_mode); // the check marks are set as the menu is prepared
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        start(null);
        Object before = ((PlaylistAdapter) host.list().getAdapter()).getItem(0);
        assertTrue(host.menu(R.id.refresh));
        assertNotSame(before, ((PlaylistAdapter) host.list().getAdapter()).getItem(0));
        assertEquals(3, host.rows().size());
        assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStreamIsItsServersStatus() throws IOException {
        statusPage = "<html><body>5,1,9,100,4,128,Tune</body></html>";
        startWithLocalStream();
        Dialog dialog = trackInfo(2);
        assertEquals("Live stream\n\nTune", field(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        startWithLocalStream();
        trackInfo(2);
        Dialog dialog = trackInfo(2);
        assertEquals(1, asked.get());
        assertEquals("Live stream", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() {
        tags(ScreenHost.ASSET);
        tags(REMOTE);
        start(null);
        assertTags(trackInfo(0), ScreenHost.ASSET);
        assertTags(trackInfo(1), REMOTE);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        tags(ScreenHost.ASSET);
        start(null);
        Dialog before = trackInfo(0);
        host.recreate();
        Dialog dialog = ScreenHost.latestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertTags(dialog, ScreenHost.ASSET);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmOnceGranted() {
        allowWriteSettings(false);
        start(null);
        ShadowActivity screen = shadowOf(host.screen);
        assertTrue(host.contextItem(0, SET_AS[0]));
        ok();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.selvario.kou.samo_zaein", settings.intent.getDataString());
        allowWriteSettings(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[0]));
        for (int i = 1; i < TYPES.length; i++) { // granted already: set at once
            assertTrue(host.contextItem(0, SET_AS[i]));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
        }
    }

    @Test
    public void setAsDoesNothingWhenRefused() {
        allowWriteSettings(false);
        start(null);
        ShadowActivity screen = shadowOf(host.screen);
        assertTrue(host.contextItem(0, SET_AS[0]));
        ok();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(screen.getLastRequestedPermission());
        allowWriteSettings(true);
        for (int i = 0; i < TYPES.length; i++) {
            assertTrue(host.contextItem(0, SET_AS[i]));
            host.answerPermissions(false);
        }
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void shareSendsTheTrackAndWhatIsPlaying() {
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_share));
        Intent shared = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Silence", shared.getStringExtra(Intent.EXTRA_TEXT));
        host.tapRow(1);
        assertTrue(host.menu(R.id.share));
        assertEquals("Listening to Remote track " + REMOTE, shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        start(new Intent(app, Audio566903.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
    }
}
