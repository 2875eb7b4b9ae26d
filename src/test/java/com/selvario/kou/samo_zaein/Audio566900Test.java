/*
 * Drives the Audio566900 screen under Robolectric through ScreenHost, asserting on its views,
 * dialogs, shared text and default sounds and on the AudioService it binds. setUp fixes a 10000 ms
 * media length, mounts external storage, grants storage write access and builds an unstarted host.
 * Each test can therefore save a playlist before calling start, and tearDown can always finish the
 * host. Playlists are written through PlaylistExpander with titles taken from the screen's own
 * resource array, so the live-stream tests can aim the third track at the local StatusServer.
 */
package com.selvario.kou.samo_zaein;

import static com.selvario.kou.samo_zaein.ScreenHost.allowWriteSettings;
import static com.selvario.kou.samo_zaein.ScreenHost.dialogText;
import static com.selvario.kou.samo_zaein.ScreenHost.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.Arrays;

/** Drives Audio566900 as a user does, with its playlist manager, AudioService and SetRingtoneService wired. */
@RunWith(RobolectricTestRunner.class)
public class Audio566900Test {

    /**
     * Both the remote row's source and the link expected in the shared text.
     */
    private static final String REMOTE = "https://example.com/audio/Audio566900/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The reported song title contains a comma and must come through unchanged in the info title.
     */
    @Rule
    public final ScreenHost.StatusServer server = new ScreenHost.StatusServer("Song, Title");
    private ScreenHost<Audio566900> host;

    @Before
    public void setUp() {
        // With 10000 ms of media, a seek to 4000 shows "0:04".
        ScreenHost.media(10000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted here so most sound tests meet no storage prompt; the storage-denial test revokes
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created but not started, leaving each test free to save a playlist first.
        host = new ScreenHost<>(Audio566900.class);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int viewId) {
        // Casts to TextView, so the id must name a text view or a ClassCastException follows.
        return ((TextView) host.screen.findViewById(viewId)).getText().toString();
    }

    /** Saves the screen's playlist file as its manager would, with these tracks. */
    private void savePlaylist(String[] files, String[] types) throws IOException {
        // Arrays.copyOf cuts the resource titles to the number of files, or pads with nulls if
        // there are fewer titles; for one file only the first title is kept.
        String[] titles = Arrays.copyOf(app.getResources().getStringArray(R.array.Audio566900_track_titles), files.length);
        // Descriptions are passed as an array of nulls, one per file.
        ScreenHost.savePlaylist(Audio566900.class,
                new Playlist.PlaylistExpander(null, "Audio").addTracks(files, titles, new String[files.length], types));
    }

    /** Starts the screen with its live track at the status server. */
    private void startWithLiveServer() throws IOException {
        // Row 2 is the live track, pointed at the status server.
        savePlaylist(new String[] {"silence.wav", REMOTE, server.url()}, new String[] {"asset", "remote", "live"});
        host.start((Intent) null);
    }

    @Test
    public void listShowsThePlaylist() {
        host.start((Intent) null);
        // Without a saved playlist the rows equal ScreenHost.ROWS.
        assertEquals(ScreenHost.ROWS, host.rows());
    }

    @Test
    public void tappedRowPlaysAndTheControlsPauseSkipAndSeek() {
        host.start((Intent) null);
        host.tapRow(0);
        // Tapping row 0 puts the service in the Playing state and shows that track's title.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Silence", text(R.id.track_title));

        host.click(R.id.pause);
        assertTrue(service().isPaused());
        // Next from a paused track moves to the remote track and resumes playback.
        host.click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(service().isPlaying());
        host.click(R.id.prev);
        // Previous returns to index 0.
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        // Seeking to 4000 ms of the 10000 ms media shows "0:04".
        host.seek(4000);
        assertEquals(4000, service().getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndKept() {
        host.start((Intent) null);
        host.tapRow(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(host.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        host.recreate();
        // After recreation the menu is invalidated and the looper pumped, so it is rebuilt before
        // its check marks are read.
        host.screen.invalidateOptionsMenu();
        host.pump();
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        // Repeat is checked on the playlist object itself, not only through the service getter.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
    }

    @Test
    public void refreshRebuildsASavedPlaylistFromTheTracks() throws IOException {
        // A saved playlist with one track shows one row; refresh then builds three, so it does not
        // rebuild from the saved file.
        savePlaylist(new String[] {"silence.wav"}, new String[] {"asset"});
        host.start((Intent) null);
        assertEquals(1, host.rows().size());
        assertTrue(host.menu(R.id.refresh));
        assertEquals(3, host.rows().size());
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReports() throws IOException {
        startWithLiveServer();
        // The title joins the track name and the reported song title with a blank line.
        host.trackInfo(2);
        assertEquals("Live stream\n\nSong, Title", dialogText(R.id.title_text));
        assertEquals(ScreenHost.StatusServer.STATUS, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        // With the server not serving, the status lookup fails.
        server.serving = false;
        startWithLiveServer();
        // The dialog is opened twice and both show an empty status, yet the server sees a single
        // request, so a failed lookup is not retried.
        for (int i = 0; i < 2; i++) {
            assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
            assertEquals("Live stream", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
        }
        assertEquals(1, server.requests.get());
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() {
        String[] sources = {ScreenHost.ASSET, REMOTE};
        host.start((Intent) null);
        for (int row = 0; row < 2; row++) {
            // Tags are registered just before each row's info opens: row 0 gets "Artist 0", "Album
            // 0", "2000", and row 1 gets "Artist 1", "Album 1", "2001".
            tags(sources[row], "Artist " + row, "Album " + row, "200" + row);
            assertTrue(host.contextItem(row, R.string.audio_context_menu_track_info));
            assertEquals(Arrays.asList("Artist " + row, "Album " + row, "200" + row), Arrays.asList(
                    dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
        }
        // The last dialog opened belongs to the remote track.
        assertEquals("Remote track", dialogText(R.id.title_text));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        // Album and year are null and are expected to stay null across recreation.
        tags(ScreenHost.ASSET, "Artist", null, null);
        host.start((Intent) null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        host.recreateDialog();
        assertEquals("Silence", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        // recreated while the lookup still runs: the new screen looks again once its playlist is back
        ScreenHost.assertTags(host.trackInfoAcrossRecreation(0), "Artist", null, null);
    }

    @Test
    public void eachSoundTypeIsSet() {
        host.start((Intent) null);
        host.assertSetsSounds(0);
    }

    @Test
    public void writeSettingsAreAskedOfThisAppAndTheSoundIsSetOnlyOnceGranted() {
        // Write settings start refused, so the alarm item has to ask for them.
        allowWriteSettings(false);
        host.start((Intent) null);
        ShadowActivity screen = shadowOf(host.screen);
        // The first pass stays refused and the second grants; both return RESULT_CANCELED, so the
        // outcome follows the permission state on return, not the result code.
        for (boolean granted : new boolean[] {false, true}) {
            assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
            Intent asked = host.confirmWriteSettings();
            // The settings request targets this app's own package.
            assertEquals("package:" + app.getPackageName(), asked.getDataString());
            allowWriteSettings(granted);
            screen.receiveResult(asked, Activity.RESULT_CANCELED, null);
            host.pump();
            assertEquals(granted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
            // Refused again so the next pass asks afresh.
            allowWriteSettings(false);
        }
    }

    @Test
    public void withoutStorageAccessTheSoundIsSetOnlyOnceGranted() {
        // Storage write access is revoked, so setting a sound has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.start((Intent) null);
        // A refusal leaves the notification sound unset; a grant sets it.
        for (boolean granted : new boolean[] {false, true}) {
            assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound));
            host.answerPermissions(granted);
            assertEquals(granted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        }
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        host.start((Intent) null);
        assertTrue(host.contextItem(1, R.string.audio_context_menu_share));
        // From the context menu, the remote row's share text carries its link after the title.
        assertEquals("Listening to Remote track " + REMOTE, host.shared());

        // After the asset row is tapped, the menu share sends only the playing title, with no
        // link.
        host.tapRow(0);
        assertTrue(host.menu(R.id.share));
        assertEquals("Listening to Silence", host.shared());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 1 starts the remote track at launch; its now-playing text is the title
        // alone.
        host.start(new Intent(app, Audio566900.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getNowPlayingText());
    }
}
