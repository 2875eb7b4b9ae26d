/*
 * Drives the Audio566903 screen under Robolectric through ScreenHost and checks playback, modes,
 * refresh, track info, set-as sounds and sharing against the AudioService it binds. Most tests
 * start with no saved playlist. Only the live-stream tests save one, marked with this screen as
 * owner and with its stream at the local StatusServer. Tags are faked per source, with values
 * derived from the source string. Each SET_AS menu string is used with the SOUNDS ringtone type at
 * the same index.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.SET_AS;
import static com.selvario.kou.samo_zaein.ScreenHost.SOUNDS;
import static com.selvario.kou.samo_zaein.ScreenHost.allowWriteSettings;
import static com.selvario.kou.samo_zaein.ScreenHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio566903 driven as a user drives it, with the real AudioService, SetRingtoneService and
 * playlist manager answering; the live-stream tests load a saved playlist whose stream is a
 * Shoutcast status page this test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566903Test {
    /**
     * Both the remote file's tag source and the link expected in the shared text.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566903/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reports "Tune", which ends the live row's info title.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Tune");
    /**
     * Null until start runs, hence the check in tearDown.
     */
    private ScreenHost<Audio566903> host;

    @Before
    public void setUp() {
        // 60000 ms of fake media for every test.
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.finish();
        }
    }

    private void start(Intent launch) {
        host = new ScreenHost<>(Audio566903.class).start(launch);
    }

    /** Starts the screen on a saved playlist (it loads the saved file) whose live stream is the local server. */
    private void startWithLocalStream() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, "Audio 7");
        // The expander is marked as owned by this screen before it is saved.
        expander.ownerClassName = Audio566903.class.getName();
        // Titles are given explicitly; descriptions are an array of nulls.
        ScreenHost.savePlaylist(Audio566903.class, expander.addTracks(new String[]{"silence.wav", REMOTE, server.url()},
                new String[]{"Silence", "Remote track", "Live stream"}, new String[3], new String[]{"asset", "remote", "live"}));
        start(null);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Values derive from the source, so each source's tags differ, while the year is always
     * "1999"; for REMOTE the artist is "Artist of " followed by that URL.
     */
    private static void tags(String source) {
        ScreenHost.tags(source, "Artist of " + source, "Album of " + source, "1999");
    }

    /**
     * Expects exactly what tags registered for the same source.
     */
    private static void assertTags(Dialog dialog, String source) {
        ScreenHost.assertTags(dialog, "Artist of " + source, "Album of " + source, "1999");
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        assertEquals(ScreenHost.ROWS, host.rows());
    }

    @Test
    public void aTappedRowPlaysThenPauseNextPreviousAndSeek() {
        start(null);
        // Row 1, the remote track, is tapped.
        host.tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        // Next from the paused remote track goes to the live stream.
        host.click(R.id.next);
        assertEquals("Live stream", service().getCurrentItem().title);
        // Two previous steps go from the live stream back past the remote track to Silence.
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Silence", service().getCurrentItem().title);
        host.seek(5000);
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
        // A track is started after the modes are set, and the service still reports both modes.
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
        // Row 0's adapter item before refresh, compared by identity afterwards.
        Object before = ((PlaylistAdapter) host.list().getAdapter()).getItem(0);
        assertTrue(host.menu(R.id.refresh));
        // Refresh puts a new item object at row 0 and keeps three rows.
        assertNotSame(before, ((PlaylistAdapter) host.list().getAdapter()).getItem(0));
        assertEquals(3, host.rows().size());
        // The refresh item's action view is left collapsed.
        assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStreamIsItsServersStatus() throws IOException {
        startWithLocalStream();
        Dialog dialog = host.trackInfo(2);
        // The live row's name, a blank line, then "Tune".
        assertEquals("Live stream\n\nTune", field(dialog, R.id.title_text));
        assertEquals(ScreenHost.StatusServer.STATUS, field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        // With the server refusing, the lookup fails.
        server.serving = false;
        startWithLocalStream();
        host.trackInfo(2);
        // The second dialog comes without a second request; here the status field reads null
        // rather than empty.
        Dialog dialog = host.trackInfo(2);
        assertEquals(1, server.requests.get());
        assertEquals("Live stream", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() {
        tags(ScreenHost.ASSET);
        tags(REMOTE);
        start(null);
        // Row 0 is the asset and row 1 the remote file, each showing its own tags.
        assertTags(host.trackInfo(0), ScreenHost.ASSET);
        assertTags(host.trackInfo(1), REMOTE);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        tags(ScreenHost.ASSET);
        start(null);
        host.trackInfo(0);
        // The dialog after recreation keeps the title and the asset's tags.
        Dialog dialog = host.recreateDialog();
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertTags(dialog, ScreenHost.ASSET);
        // recreated while the lookup still runs: the new screen looks again once its playlist is back
        assertTags(host.trackInfoAcrossRecreation(0), ScreenHost.ASSET);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmOnceGranted() {
        // Write settings start refused, and once they are granted storage access is requested as
        // well.
        allowWriteSettings(false);
        start(null);
        ShadowActivity screen = shadowOf(host.screen);
        assertTrue(host.contextItem(0, SET_AS[0]));
        Intent settings = host.confirmWriteSettings();
        // The settings intent targets this app's package.
        assertEquals("package:com.selvario.kou.samo_zaein", settings.getDataString());
        allowWriteSettings(true);
        // Granted with RESULT_OK, the screen goes on to ask for storage write access.
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, screen.getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(true);
        // Granting storage sets the sound of SOUNDS[0].
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, SOUNDS[0]));
        host.assertSetsSounds(1); // granted already: set at once
    }

    @Test
    public void setAsDoesNothingWhenRefused() {
        allowWriteSettings(false);
        start(null);
        ShadowActivity screen = shadowOf(host.screen);
        assertTrue(host.contextItem(0, SET_AS[0]));
        screen.receiveResult(host.confirmWriteSettings(), Activity.RESULT_CANCELED, null);
        // Cancelling the settings screen leads to no further permission request.
        assertNull(screen.getLastRequestedPermission());
        allowWriteSettings(true);
        // With write settings allowed, each set-as item asks for storage and is refused every
        // time.
        for (int i = 0; i < SET_AS.length; i++) {
            assertTrue(host.contextItem(0, SET_AS[i]));
            host.answerPermissions(false);
        }
        // No default sound of any type was set.
        for (int type : SOUNDS) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void shareSendsTheTrackAndWhatIsPlaying() {
        start(null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_share));
        // Sharing the asset row gives just its title.
        assertEquals("Listening to Silence", host.shared());
        host.tapRow(1);
        assertTrue(host.menu(R.id.share));
        // Sharing from the menu while the remote track plays adds its link.
        assertEquals("Listening to Remote track " + REMOTE, host.shared());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 1 plays the remote track at launch.
        start(new Intent(app, Audio566903.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
    }
}
