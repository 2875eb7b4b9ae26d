/*
 * Launches the Audio566898 screen under Robolectric through ScreenHost and checks each user action
 * against the AudioService the screen is bound to, and against the dialogs, toasts, menus and
 * default sounds it changes. Before every test, a playlist is saved whose live entry points at the
 * StatusServer rule's URL, and a fake media length of 60000 ms is set. Each test then calls start,
 * which keeps the host in a field that finish tears down afterwards. Time-dependent display is
 * moved on explicitly with tick instead of by real waiting.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.assertTags;
import static com.selvario.kou.samo_zaein.ScreenHost.field;
import static com.selvario.kou.samo_zaein.ScreenHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.time.Duration;

/**
 * Audio566898 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566898Test {

    /**
     * Used both as the key the remote file's fake tags are registered under and as the link
     * expected in the shared text.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566898/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Applied as a JUnit rule around each test; "Song Title" is what a status lookup reports, and
     * the live row's info title ends with it.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Song Title");
    /**
     * Stays null until start runs, which is why finish checks it.
     */
    private ScreenHost<Audio566898> host;

    @Before
    public void saveThePlaylist() throws IOException {
        // Runs before the screen is started, so the screen finds this playlist, with its live
        // stream at server.url(), when it loads.
        ScreenHost.savePlaylist(Audio566898.class, "Audio 4", server.url());
        // A length of 60000 ms is what the total-time label shows as "1:00"; a seek to 30000 then
        // reads "0:30".
        ScreenHost.media(60000);
    }

    @After
    public void finish() {
        if (host != null) {
            host.finish();
        }
    }

    private AudioService start(Intent launch) {
        // Returns the bound service so assertions can read playback state directly instead of
        // going through the views.
        host = new ScreenHost<>(Audio566898.class).start(launch);
        return host.service(AudioService.class);
    }

    /** Lets half a second pass, one tick of the time label's blink. */
    private void tick() {
        // Advances Robolectric's main-looper clock by 500 ms and runs what falls due in that
        // window; while paused the current time is blank after one tick, and while playing it is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theListShowsThePlaylist() {
        start(null);
        // With no launch extra and this saved playlist, the rows equal ScreenHost.ROWS.
        assertEquals(ScreenHost.ROWS, host.rows());
    }

    @Test
    public void aTappedRowPlaysThenPauseBlinksTheTimeAndNextPreviousAndSeekReachTheService() {
        AudioService service = start(null);
        // Before any tap nothing is current, so the title label reads "No track".
        assertEquals("No track", host.shown(R.id.track_title));
        host.tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Remote track", host.shown(R.id.track_title));
        // The 60000 ms media length formatted as minutes and seconds.
        assertEquals("1:00", host.shown(R.id.time_total));
        tick();
        assertNotNull(host.shown(R.id.time_current));
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        // While paused the pause button is GONE, not merely invisible.
        assertEquals(View.GONE, host.screen.findViewById(R.id.pause).getVisibility());
        tick();
        // One tick after pausing, the blink has hidden the current time.
        assertNull(host.shown(R.id.time_current));
        // Next from the paused remote track starts the live stream, row 2, playing again.
        host.click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
        tick();
        assertNotNull(host.shown(R.id.time_current));
        // Previous from the live stream returns to the remote track.
        host.click(R.id.prev);
        assertEquals("Remote track", service.getCurrentItem().title);
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", host.shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() {
        AudioService service = start(null);
        // The first shuffle tap turns shuffle on and announces it in a toast.
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        // The repeat indicator moves from off to ONE_TRACK; the menu then sets ALL_TRACKS
        // directly.
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After recreation the service still holds both modes and the new screen's menu shows them
        // checked.
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        // Turning both off and recreating again shows the off states are kept too, not only the on
        // states.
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
        host.refresh();
        // Refresh builds a new Playlist object instead of editing the one loaded from the saved
        // file.
        assertNotSame(saved, service.getPlaylist());
        // Item 2 now carries a fixed stream address instead of server.url(), so the refreshed list
        // does not come from the saved file.
        assertEquals("http://stream.example.com:8000/", service.getPlaylist().getItem(2).uri);
    }

    @Test
    public void trackInfoShowsWhatALiveStreamsServerReportsAndTheTagsOfAnAssetAndARemoteFile() {
        // Tags are registered before start so the lookups the screen runs can find them.
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        tags(REMOTE, "Remote Artist", "Remote Album", "2005");
        start(null);
        // The live row's title is its name, a blank line, then the song title the status server
        // reports.
        Dialog dialog = host.trackInfo(2, "Live stream\n\nSong Title", "A live internet radio stream");
        assertEquals(ScreenHost.StatusServer.STATUS, field(dialog, R.id.shoutcast_text));
        // A stream has no file tags, so the artist field stays empty.
        assertNull(field(dialog, R.id.artist_text));
        // Row 0 is the bundled asset: its tags are shown and there is no server status.
        dialog = host.trackInfo(0, "Silence", "A short silent clip bundled with the app");
        assertTags(dialog, "Asset Artist", "Asset Album", "1999");
        assertNull(field(dialog, R.id.shoutcast_text));
        assertTags(host.trackInfo(1, "Remote track", "An audio file from the web"), "Remote Artist", "Remote Album", "2005");
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultOnceAllowedAndARefusalChangesNothing() {
        // External storage is reported as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(null);
        // The ringtone item on row 0 must be handled by the screen.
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
        // AutoPlayTrack 2 starts the live stream at launch, with no row tapped.
        AudioService service = start(new Intent(app, Audio566898.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Live stream", service.getCurrentItem().title);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        tags(ScreenHost.ASSET, "Asset Artist", "Asset Album", "1999");
        start(null);
        host.trackInfo(0, "Silence", "A short silent clip bundled with the app");
        // The dialog returned after recreation still carries the title and the asset's tags.
        Dialog dialog = host.recreateDialog();
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertEquals("Asset Artist", field(dialog, R.id.artist_text));
        // recreated while the lookup still runs: the new screen looks again once its playlist is back
        assertTags(host.trackInfoAcrossRecreation(0), "Asset Artist", "Asset Album", "1999");
    }
}
