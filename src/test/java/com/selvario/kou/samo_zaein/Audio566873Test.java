/*
 * Robolectric tests that run the Audio566873 screen end to end against its real service and
 * playlist manager. Each test saves a playlist in setup, starts the screen through ScreenHost
 * (optionally with a launch intent), and acts through taps, menus and dialogs. It then asserts on
 * the bound AudioService, on toasts and on dialog fields. The status server rule lets tests switch
 * the live stream's server off and count its requests, and finish tears down any screen a test
 * started.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.assertTags;
import static com.selvario.kou.samo_zaein.ScreenHost.field;
import static com.selvario.kou.samo_zaein.ScreenHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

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
 * Audio566873 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566873Test {

    /**
     * The remote row's URI, which is given tags in the tags test and passed to assertShares.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566873/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * As a rule, the status server runs around every test; tests clear serving to make it fail and
     * read requests to count the lookups that reached it.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Song Title");
    private ScreenHost<Audio566873> host;

    @Before
    public void saveThePlaylist() throws IOException {
        // Saved before start so the screen loads this playlist, with its live stream row at this
        // server's URL.
        ScreenHost.savePlaylist(Audio566873.class, "Audio 1", server.url());
        // Media get a 60000 ms length, so a seek to 30000 lands midway.
        ScreenHost.media(60000);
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
        host = new ScreenHost<>(Audio566873.class).start(launch);
        return host.service(AudioService.class);
    }

    @Test
    public void theListShowsThePlaylistsTitles() {
        start(null);
        assertEquals(ScreenHost.ROWS, host.rows());
        assertEquals("Audio 1", host.screen.getTitle().toString());
    }

    @Test
    public void aTappedRowPlaysThenPauseNextPreviousAndSeekReachTheService() {
        AudioService service = start(null);
        host.assertPlaysPausesAndSkips();
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        // 30000 ms in m:ss form is 0:30.
        assertEquals("0:30", host.shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreAppliedAndKept() {
        AudioService service = start(null);
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        // The first repeat tap gives ONE_TRACK and the second gives ALL_TRACKS.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_all_songs), ScreenHost.latestToast());

        host.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Both modes must survive recreation on the service and be ticked in the new screen's
        // menu.
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_single).isChecked());
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromItsArrays() {
        AudioService service = start(null);
        Playlist saved = service.getPlaylist();
        host.refresh();
        // Refresh builds a new Playlist, and row 2 goes back to the URI from the arrays rather
        // than the server URL saved in setup.
        assertNotSame(saved, service.getPlaylist());
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
        assertEquals(PlaylistStatus.SAVED, Audio566873_PlaylistManager.readStatus(host.screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReports() {
        start(null);
        // The expected title joins the row title and the server's song title with a blank line.
        Dialog dialog = host.trackInfo(2, "Live stream\n\nSong Title", "A live internet radio stream");
        assertEquals(ScreenHost.StatusServer.STATUS, field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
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
    public void trackInfoThatCannotBeReadShowsTheTitleAndAFailedStreamIsNotAskedAgain() {
        server.serving = false;
        start(null);
        // With the server down the lookup fails, and the dialog shows no report.
        assertNull(field(host.trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        server.serving = true;
        assertNull(field(host.trackInfo(2, "Live stream", "A live internet radio stream"), R.id.shoutcast_text));
        // Only one request was made even after the server came back: the failed stream is not
        // asked again, and its report stays empty.
        assertEquals(1, server.requests.get());
        // No tags are registered for the remote file in this test, so all three come back null.
        assertTags(host.trackInfo(1, "Remote track", "An audio file from the web"), null, null, null);
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultOnceAllowedAndARefusalChangesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        host.assertSetsSoundsOnceStorageGranted();
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        start(null);
        host.assertShares(REMOTE);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 2 starts the live stream row on launch without a tap.
        AudioService service = start(new Intent(app, Audio566873.class).putExtra("AutoPlayTrack", 2));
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
