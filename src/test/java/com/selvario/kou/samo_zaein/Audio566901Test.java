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
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio566901 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566901Test {

    private static final String REMOTE = "https://example.com/audio/Audio566901/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private volatile String statusPage = "<html><body>5,1,9,100,4,128,Song Title</body></html>";
    private HttpServer server;
    private ScreenHost<Audio566901> host;

    @Before
    public void setUp() throws IOException {
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live stream's server: its status page, or a 404 while statusPage is null.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage != null ? statusPage.getBytes("UTF-8") : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body != null ? body : new byte[0]);
            }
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

    /** Starts the screen on its saved playlist, whose live track is the stream served above. */
    private void start(String firstTitle, Intent launch) throws IOException {
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist saved = new Playlist.PlaylistExpander("Audio566901/playlist_1006942_841869_566901", "Audio 6")
                .addTracks(new String[]{"silence.wav", REMOTE, live}, new String[]{firstTitle, "Remote track", "Live stream"},
                        new String[]{"", "", ""}, new String[]{"asset", "remote", "live"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio566901_playlist.json");
        host = new ScreenHost<>(Audio566901.class).start(launch);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String shown(int viewId) {
        return ScreenHost.text(host.screen.findViewById(viewId));
    }

    private static String dialogText(int viewId) {
        return ScreenHost.text(ScreenHost.latestDialog().findViewById(viewId));
    }

    @Test
    public void theListShowsThePlaylist() {
        host = ScreenHost.start(Audio566901.class);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws IOException {
        start("Silence", null);
        host.tapRow(0);
        assertTrue(service().isPlaying());
        assertEquals("Silence", shown(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(host.screen.findViewById(R.id.play).isShown());
        host.click(R.id.next);
        assertEquals("Remote track", service().getCurrentItem().title);
        assertEquals("Remote track", shown(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Silence", service().getCurrentItem().title);
        SeekBar seekBar = host.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() throws IOException {
        start("Silence", null);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ScreenHost.latestToast());
        assertTrue(host.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        host.recreate();
        host.screen.invalidateOptionsMenu();
        host.pump();
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void refreshRebuildsTheListFromTheTrackArrays() throws IOException {
        start("Old title", null);
        assertTrue(host.rows().get(0).startsWith("Old title"));
        assertTrue(host.menu(R.id.refresh));
        assertTrue(host.rows().get(0).startsWith("Silence"));
        assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void liveStreamTrackInfoShowsWhatItsServerReports() throws IOException {
        start("Silence", null);
        assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
        assertEquals("Live stream\n\nSong Title", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        statusPage = null;
        start("Silence", null);
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertTrue(ScreenHost.latestDialog().isShowing());
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void anAssetsAndARemoteFilesTagsAreShown() throws IOException {
        addTags(ScreenHost.ASSET, "Quiet Band", "Hush", "2001");
        addTags(REMOTE, "Far Band", "Away", "1999");
        start("Silence", null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Silence|Quiet Band|Hush|2001", infoShown());
        host.contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Remote track|Far Band|Away|1999", infoShown());
    }

    private static String infoShown() {
        return dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text) + "|" + dialogText(R.id.album_text) + "|"
                + dialogText(R.id.year_text);
    }

    private static void addTags(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws IOException {
        addTags(ScreenHost.ASSET, "Quiet Band", "Hush", "2001");
        start("Silence", null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog before = ScreenHost.latestDialog();
        host.recreate();
        assertNotSame(before, ScreenHost.latestDialog());
        assertTrue(ScreenHost.latestDialog().isShowing());
        assertEquals("Silence|Quiet Band|Hush|2001", infoShown());
    }

    @Test
    public void soundsAreSetOnceBothPermissionsAreGranted() throws IOException {
        canWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("Silence", null);
        // Write settings is asked for first, through the system's settings screen.
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        Intent settings = confirmAndOpenSettings();
        canWriteSettings(true);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        host.contextItem(0, R.string.audio_context_menu_notification_sound);
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void aRefusedPermissionSetsNoSound() throws IOException {
        canWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("Silence", null);
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        shadowOf(host.screen).receiveResult(confirmAndOpenSettings(), Activity.RESULT_CANCELED, null);
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // With write settings granted, the storage permission is asked for and refused.
        canWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextItem(0, R.string.audio_context_menu_notification_sound);
        host.answerPermissions(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the write-settings request; returns the settings screen's intent. */
    private Intent confirmAndOpenSettings() {
        Dialog confirm = ScreenHost.latestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(host.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    @Test
    public void shareSendsTheTrackAndItsLink() throws IOException {
        start("Silence", null);
        host.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + REMOTE,
                shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.tapRow(1);
        host.menu(R.id.share);
        Intent share = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws IOException {
        start("Silence", new Intent(app, Audio566901.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
    }
}
