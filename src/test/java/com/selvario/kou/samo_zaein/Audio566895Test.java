package com.selvario.kou.samo_zaein;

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
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio566895 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566895Test {

    private static final String REMOTE = "https://example.com/audio/Audio566895/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private volatile boolean serving = true;
    private HttpServer server;
    private ScreenHost<Audio566895> host;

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
        String[] files = res.getStringArray(R.array.Audio566895_track_files);
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist playlist = new Playlist.PlaylistExpander("Audio566895/playlist_1006942_841869_566895", "Audio 3")
                .addTracks(files, res.getStringArray(R.array.Audio566895_track_titles),
                        res.getStringArray(R.array.Audio566895_track_descriptions), res.getStringArray(R.array.Audio566895_track_types))
                .build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio566895_playlist.json");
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
        host = new ScreenHost<>(Audio566895.class).start(launch);
        return host.service(AudioService.class);
    }

    private String shown(int id) {
        View view = host.screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static String field(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** Opens the track info of a row and returns the dialog, checking its title and description. */
    private Dialog trackInfo(int row, String title) {
        assertTrue(host.contextItem(row, R.string.audio_context_menu_track_info));
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, field(dialog, R.id.title_text));
        assertEquals(host.screen.getResources().getStringArray(R.array.Audio566895_track_descriptions)[row],
                field(dialog, R.id.description_text));
        return dialog;
    }

    private static void tags(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void assertTags(Dialog dialog, String artist, String album, String year) {
        assertEquals(artist, field(dialog, R.id.artist_text));
        assertEquals(album, field(dialog, R.id.album_text));
        assertEquals(year, field(dialog, R.id.year_text));
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
        assertEquals("Audio 3", host.screen.getTitle().toString());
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
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreAppliedAndKept() {
        AudioService service = start(null);
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_all_songs), ScreenHost.latestToast());
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        host.menu(R.id.shuffle_mode_off);
        host.menu(R.id.repeat_mode_single);
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(host.menuItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsArrays() {
        AudioService service = start(null);
        Playlist saved = service.getPlaylist();
        MenuItem refresh = host.menuItem(R.id.refresh);
        host.screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(saved, service.getPlaylist());
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
        assertEquals(PlaylistStatus.SAVED, Audio566895_PlaylistManager.getStatus(host.screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReports() {
        start(null);
        Dialog dialog = trackInfo(2, "Live stream\n\nSong Title");
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        assertTags(dialog, null, null, null);
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        tags(REMOTE, "Remote Artist", "Remote Album", "2005");
        start(null);
        Dialog dialog = trackInfo(0, "Silence");
        assertTags(dialog, "Asset Artist", "Asset Album", "1999");
        assertNull(field(dialog, R.id.shoutcast_text));
        assertTags(trackInfo(1, "Remote track"), "Remote Artist", "Remote Album", "2005");
    }

    @Test
    public void aStreamWhoseInfoCannotBeReadShowsItsTitleAndIsNotAskedAgain() {
        serving = false;
        start(null);
        assertNull(field(trackInfo(2, "Live stream"), R.id.shoutcast_text));
        serving = true;
        assertNull(field(trackInfo(2, "Live stream"), R.id.shoutcast_text));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetOnlyOnceBothAccessesAreGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        start(null);
        ShadowActivity screen = shadowOf(host.screen);
        // Write-settings access, refused and then allowed on the system page the screen opens.
        for (boolean allowed : new boolean[]{false, true}) {
            assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
            ((AlertDialog) ScreenHost.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
            allowWriteSettings(allowed);
            screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            host.pump();
            assertEquals(allowed, screen.getLastRequestedPermission() != null);
        }
        // Then the storage permission, refused and then granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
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
    public void shareSendsTheNowPlayingTextOrTheRowsTitle() {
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
        AudioService service = start(new Intent(app, Audio566895.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndItsFields() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        start(null);
        Dialog before = trackInfo(0, "Silence");
        host.recreate();
        Dialog dialog = ScreenHost.latestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertTags(dialog, "Asset Artist", "Asset Album", "1999");
    }
}
