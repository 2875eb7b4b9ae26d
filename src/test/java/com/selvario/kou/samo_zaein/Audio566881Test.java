/*
 * Robolectric tests that drive the Audio566881 screen end to end against its real service and
 * playlist manager. Setup saves a playlist that points its live stream at the test's status
 * server, gives media a length, and marks external storage mounted for every test. Each test
 * starts the screen through ScreenHost and acts through taps, keys, menus, dialogs and system
 * results, then checks the bound AudioService, toasts, dialog fields and the system default
 * sounds.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.allowWriteSettings;
import static com.selvario.kou.samo_zaein.ScreenHost.assertTags;
import static com.selvario.kou.samo_zaein.ScreenHost.field;
import static com.selvario.kou.samo_zaein.ScreenHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

/**
 * Audio566881 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566881Test {

    /**
     * The remote row's URI, which is given tags in the tags test and passed to assertShares.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566881/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * As a rule, the status server runs around every test; tests clear serving to make it fail and
     * read requests to count the lookups that reached it.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Song Title");
    private ScreenHost<Audio566881> host;

    @Before
    public void saveThePlaylist() throws IOException {
        // Saved before start so the screen loads this playlist, with its live stream row at this
        // server's URL.
        ScreenHost.savePlaylist(Audio566881.class, "Audio 2", server.url());
        // A 60000 ms length makes the key step below 3000 ms.
        ScreenHost.media(60000);
        // Storage is reported mounted for every test here, not only for the sound tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void finish() {
        // host is still null when a test failed before start, and finish is skipped then.
        if (host != null) {
            host.finish();
        }
    }

    private AudioService start(Intent launch) {
        // Keeps the host for finish and returns the bound AudioService, where tests check playback
        // state.
        host = new ScreenHost<>(Audio566881.class).start(launch);
        return host.service(AudioService.class);
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(ScreenHost.ROWS, host.rows());
        assertEquals("Audio 2", host.screen.getTitle().toString());
    }

    @Test
    public void aTappedRowPlaysThenPauseNextPreviousAndSeekReachTheService() {
        AudioService service = start(null);
        host.assertPlaysPausesAndSkips();
        // A key press moves the thumb as a drag does, by a twentieth of the track.
        host.screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Pumped so the key's effect is applied before the checks.
        host.pump();
        // A twentieth of 60000 ms is 3000 ms; only whole seconds are compared, so a position a few
        // ms off still passes.
        assertEquals(3, service.getPosition() / 1000);
        assertEquals("0:03", host.shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreAppliedAndKept() {
        AudioService service = start(null);
        // A row is tapped first, so the modes change while a track is loaded.
        host.tapRow(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu sets ALL_TRACKS directly, without stepping through the taps.
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        // A tap from ALL_TRACKS gives OFF.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsArrays() {
        AudioService service = start(null);
        Playlist saved = service.getPlaylist();
        // menu reports whether the item was handled, which must be true for refresh.
        assertTrue(host.menu(R.id.refresh));
        assertNotSame(saved, service.getPlaylist());
        // Row 2 goes back to the URI from the arrays rather than the server URL saved in setup.
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
        assertEquals(PlaylistStatus.SAVED, Audio566881_PlaylistManager.readStatus(host.screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReportsAndAFailedStreamIsNotAskedAgain() {
        start(null);
        Dialog dialog = host.trackInfo(2, "Live stream\n\nSong Title", "A live internet radio stream");
        assertEquals(ScreenHost.StatusServer.STATUS, field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        server.serving = false;
        // With the server down, this lookup fails and the dialog shows no report.
        assertNull(field(host.trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        server.serving = true;
        assertNull(field(host.trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        // Two requests were made, the first success and the failure; the third dialog did not ask
        // the server again.
        assertEquals(2, server.requests.get());
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFileShowsTheirTags() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        tags(REMOTE, "Remote Artist", "Remote Album", "2005");
        start(null);
        Dialog dialog = host.trackInfo(0, "Silence", "A short silent clip bundled with the app");
        assertTags(dialog, "Asset Artist", "Asset Album", "1999");
        assertNull(field(dialog, R.id.shoutcast_text));
        assertTags(host.trackInfo(1, "Remote track", "An audio file from the web"), "Remote Artist", "Remote Album", "2005");
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultOnceAllowedAndARefusalChangesNothing() {
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        host.assertSetsSoundsOnceStorageGranted();
    }

    @Test
    public void theSystemSettingsPermissionIsAskedForAndARefusalChangesNothing() {
        // Write-settings access starts refused, so choosing the alarm sound first opens the system
        // settings page.
        allowWriteSettings(false);
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        Intent settings = host.confirmWriteSettings();
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A cancelled settings page leads to no permission request.
        assertNull(shadowOf(host.screen).getLastRequestedPermission());
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        settings = host.confirmWriteSettings();
        // Access is granted before the OK result arrives, and granting the permissions then
        // requested lets the alarm default be set.
        allowWriteSettings(true);
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.answerPermissions(true);
        // A non-null default alarm URI shows that the sound was written.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheTrack() {
        start(null);
        host.assertShares(REMOTE);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 2 starts the live stream row on launch without a tap.
        AudioService service = start(new Intent(app, Audio566881.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndItsFields() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        start(null);
        host.trackInfo(0, "Silence", "A short silent clip bundled with the app");
        // The fields must be restored in the dialog that the recreated screen shows.
        Dialog dialog = host.recreateDialog();
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertEquals("Asset Artist", field(dialog, R.id.artist_text));
        assertEquals("1999", field(dialog, R.id.year_text));
        // recreated while the lookup still runs: the new screen looks again once its playlist is back
        assertTags(host.trackInfoAcrossRecreation(0), "Asset Artist", "Asset Album", "1999");
    }
}
