/*
 * Drives the Audio566901 screen under Robolectric through ScreenHost, checking its views, toasts,
 * menus, dialogs, shared text and default sounds against the AudioService it binds. setUp only
 * sets a 60000 ms media length and mounted storage. Most tests call start, which saves a
 * three-track playlist (asset, remote file, live stream at the local StatusServer) and then
 * launches the screen; the plain list test starts without saving. The first title is a parameter
 * so the refresh test can tell the saved list from the rebuilt one. Sound tests set the
 * write-settings and storage permission states before start, then answer each request in the order
 * the screen makes it.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.allowWriteSettings;
import static com.selvario.kou.samo_zaein.ScreenHost.dialogText;
import static com.selvario.kou.samo_zaein.ScreenHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio566901 driven as a user drives it: its saved playlist (the live stream pointed at a
 * Shoutcast status page this test serves on 127.0.0.1) loads, and the real AudioService,
 * SetRingtoneService and playlist manager answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566901Test {

    /**
     * Both the remote row's source and the link expected in the shared text.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566901/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reports "Song Title", which the live row's info title ends with.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Song Title");
    /**
     * Null until a test starts the screen, hence the check in tearDown.
     */
    private ScreenHost<Audio566901> host;

    @Before
    public void setUp() {
        // With 60000 ms of media, a seek to 30000 shows "0:30".
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.finish();
        }
    }

    /** Starts the screen on its saved playlist, whose live track is the status server's stream. */
    private void start(String firstTitle, Intent launch) throws IOException {
        // The live source is the server URL with ";stream.mp3" appended, yet the live tests still
        // see the server reached and its title shown. Descriptions are empty strings, not nulls.
        ScreenHost.savePlaylist(Audio566901.class, new Playlist.PlaylistExpander(null, "Audio 6").addTracks(
                new String[]{"silence.wav", REMOTE, server.url() + ";stream.mp3"}, new String[]{firstTitle, "Remote track", "Live stream"},
                new String[]{"", "", ""}, new String[]{"asset", "remote", "live"}));
        // Saving comes first so the screen loads this file when it starts.
        host = new ScreenHost<>(Audio566901.class).start(launch);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String shown(int viewId) {
        return ScreenHost.text(host.screen.findViewById(viewId));
    }

    @Test
    public void theListShowsThePlaylist() {
        // Started with no saved playlist, so the rows are the defaults in ScreenHost.ROWS.
        host = ScreenHost.start(Audio566901.class);
        assertEquals(ScreenHost.ROWS, host.rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveIt() throws IOException {
        start("Silence", null);
        host.tapRow(0);
        assertTrue(service().isPlaying());
        assertEquals("Silence", shown(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        // Once paused, the play button is on screen.
        assertTrue(host.screen.findViewById(R.id.play).isShown());
        host.click(R.id.next);
        // Next moves to the remote track, and the title label follows.
        assertEquals("Remote track", service().getCurrentItem().title);
        assertEquals("Remote track", shown(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Silence", service().getCurrentItem().title);
        // Seeking to 30000 ms of 60000 shows "0:30".
        host.seek(30000);
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() throws IOException {
        start("Silence", null);
        host.click(R.id.indicator_shuffle);
        // Toast texts are compared as literal English strings.
        assertEquals("Shuffle is on", ScreenHost.latestToast());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ScreenHost.latestToast());
        // The menu then replaces ONE_TRACK, set by the indicator, with ALL_TRACKS.
        assertTrue(host.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        host.recreate();
        // The menu is prepared again after recreation so its check marks reflect the kept modes.
        host.screen.invalidateOptionsMenu();
        host.pump();
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void refreshRebuildsTheListFromTheTrackArrays() throws IOException {
        // The saved file names the first track "Old title"; rows begin with the title, hence
        // startsWith.
        start("Old title", null);
        assertTrue(host.rows().get(0).startsWith("Old title"));
        // Refresh rebuilds from the screen's track arrays, so row 0 becomes "Silence".
        assertTrue(host.menu(R.id.refresh));
        assertTrue(host.rows().get(0).startsWith("Silence"));
        // The refresh item's action view is collapsed again afterwards.
        assertFalse(host.menuItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void liveStreamTrackInfoShowsWhatItsServerReports() throws IOException {
        start("Silence", null);
        assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
        // The track name, a blank line, then the song title the server reports.
        assertEquals("Live stream\n\nSong Title", dialogText(R.id.title_text));
        assertEquals(ScreenHost.StatusServer.STATUS, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        // The server refuses, so the status lookup fails.
        server.serving = false;
        start("Silence", null);
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Live stream", dialogText(R.id.title_text));
        // The failed lookup leaves the status text empty.
        assertEquals("", dialogText(R.id.shoutcast_text));
        // Asking again still shows the dialog, but the server count stays at one, so the failure
        // is remembered.
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertTrue(ScreenHost.latestDialog().isShowing());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void anAssetsAndARemoteFilesTagsAreShown() throws IOException {
        tags(ScreenHost.ASSET, "Quiet Band", "Hush", "2001");
        tags(REMOTE, "Far Band", "Away", "1999");
        start("Silence", null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        // Title, artist, album and year, joined by "|".
        assertEquals("Silence|Quiet Band|Hush|2001", infoShown());
        host.contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Remote track|Far Band|Away|1999", infoShown());
    }

    /**
     * Joins the four dialog fields with "|"; a null field would appear as "null" in the result.
     */
    private static String infoShown() {
        return dialogText(R.id.title_text) + "|" + dialogText(R.id.artist_text) + "|" + dialogText(R.id.album_text) + "|"
                + dialogText(R.id.year_text);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws IOException {
        tags(ScreenHost.ASSET, "Quiet Band", "Hush", "2001");
        start("Silence", null);
        // The asset row's info is opened, and the dialog then survives recreation with all four
        // fields.
        host.contextItem(0, R.string.audio_context_menu_track_info);
        host.recreateDialog();
        assertEquals("Silence|Quiet Band|Hush|2001", infoShown());
        // recreated while the lookup still runs: the new screen looks again once its playlist is back
        host.trackInfoAcrossRecreation(0);
        assertEquals("Silence|Quiet Band|Hush|2001", infoShown());
    }

    @Test
    public void soundsAreSetOnceBothPermissionsAreGranted() throws IOException {
        // Storage is granted and write settings are refused, so only the settings screen stands in
        // the way.
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("Silence", null);
        // Write settings is asked for first, through the system's settings screen.
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        // The request dialog is accepted, which returns the settings intent.
        Intent settings = confirmAndOpenSettings();
        allowWriteSettings(true);
        // With the permission granted on return with RESULT_OK, the pending ringtone is set.
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        // With both permissions held, notification and alarm are set at once.
        host.contextItem(0, R.string.audio_context_menu_notification_sound);
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        // All three default sounds must now be set.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void aRefusedPermissionSetsNoSound() throws IOException {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("Silence", null);
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Cancelling while write settings are still refused leaves the alarm unset.
        shadowOf(host.screen).receiveResult(confirmAndOpenSettings(), Activity.RESULT_CANCELED, null);
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // With write settings granted, the storage permission is asked for and refused.
        allowWriteSettings(true);
        // Storage is revoked, so the notification item asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextItem(0, R.string.audio_context_menu_notification_sound);
        host.answerPermissions(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Accepts the write-settings request; returns the settings screen's intent. */
    private Intent confirmAndOpenSettings() {
        // The dialog's message must be the write-settings request text before it is accepted.
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ScreenHost.latestDialog().findViewById(android.R.id.message)).getText().toString());
        return host.confirmWriteSettings();
    }

    @Test
    public void shareSendsTheTrackAndItsLink() throws IOException {
        start("Silence", null);
        // The share text names the remote track and ends with its link.
        host.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track " + REMOTE, host.shared());
        // Playing that track and sharing from the menu gives the same text.
        host.tapRow(1);
        host.menu(R.id.share);
        assertEquals("Listening to Remote track " + REMOTE, host.shared());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws IOException {
        // AutoPlayTrack 1 plays the remote track at launch.
        start("Silence", new Intent(app, Audio566901.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getCurrentItem().title);
    }
}
