package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives Audio566900 as a user does, with its playlist manager, AudioService and SetRingtoneService wired. */
@RunWith(RobolectricTestRunner.class)
public class Audio566900Test {

    private static final String REMOTE = "https://example.com/audio/Audio566900/track.mp3";
    private static final int[] SOUND_OPTIONS = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final int[] SOUND_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private ScreenHost<Audio566900> host;
    private HttpServer server;

    @Before
    public void setUp() {
        ScreenHost.media(10000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = new ScreenHost<>(Audio566900.class);
    }

    @After
    public void tearDown() {
        host.finish();
        if (server != null) {
            server.stop(0);
        }
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int viewId) {
        return ((TextView) host.screen.findViewById(viewId)).getText().toString();
    }

    private static String dialogText(int viewId) {
        return ScreenHost.text(ScreenHost.latestDialog().findViewById(viewId));
    }

    /** Saves the screen's playlist file as its manager would, with these tracks. */
    private void savePlaylist(String[] files, String[] types) throws IOException {
        String[] titles = Arrays.copyOf(app.getResources().getStringArray(R.array.Audio566900_track_titles), files.length);
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio566900/playlist_1006942_841869_566900", "Audio")
                .addTracks(files, titles, new String[files.length], types).build()).save(app, "Audio566900_playlist.json");
    }

    /** Starts the screen with its live track at a server on 127.0.0.1 that answers 7.html with status. */
    private void startWithLiveServer(int status) throws IOException {
        byte[] page = "<html><body>5,1,9,100,4,128,Song, Title</body></html>".getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            exchange.sendResponseHeaders(status, status == 200 ? page.length : -1);
            exchange.getResponseBody().write(status == 200 ? page : new byte[0]);
            exchange.close();
        });
        server.start();
        savePlaylist(new String[] {"silence.wav", REMOTE, "http://127.0.0.1:" + server.getAddress().getPort() + "/"},
                new String[] {"asset", "remote", "live"});
        host.start((Intent) null);
    }

    private void setSettingsWritable(boolean writable) {
        ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listShowsThePlaylist() {
        host.start((Intent) null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app",
                "Remote track\nAn audio file from the web", "Live stream\nA live internet radio stream"), host.rows());
    }

    @Test
    public void tappedRowPlaysAndTheControlsPauseSkipAndSeek() {
        host.start((Intent) null);
        host.tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Silence", text(R.id.track_title));

        host.click(R.id.pause);
        assertTrue(service().isPaused());
        host.click(R.id.next);
        assertEquals("Remote track", text(R.id.track_title));
        assertTrue(service().isPlaying());
        host.click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        SeekBar seekBar = host.screen.findViewById(R.id.seekbar);
        ((ShadowSeekBar) Shadow.extract(seekBar)).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.pump();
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
        host.screen.invalidateOptionsMenu();
        host.pump();
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
    }

    @Test
    public void refreshRebuildsASavedPlaylistFromTheTracks() throws IOException {
        savePlaylist(new String[] {"silence.wav"}, new String[] {"asset"});
        host.start((Intent) null);
        assertEquals(1, host.rows().size());
        assertTrue(host.menu(R.id.refresh));
        assertEquals(3, host.rows().size());
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItsServerReports() throws IOException {
        startWithLiveServer(200);
        assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
        assertTrue(ScreenHost.latestDialog().isShowing());
        assertEquals("Live stream\n\nSong, Title", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseLookupFailedIsNotAskedAgain() throws IOException {
        startWithLiveServer(404);
        for (int i = 0; i < 2; i++) {
            assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
            assertEquals("Live stream", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
        }
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void trackInfoOfAnAssetAndARemoteFileShowsTheirTags() {
        String[] sources = {ScreenHost.ASSET, REMOTE};
        host.start((Intent) null);
        for (int row = 0; row < 2; row++) {
            ShadowMediaMetadataRetriever.addMetadata(sources[row], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + row);
            ShadowMediaMetadataRetriever.addMetadata(sources[row], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + row);
            ShadowMediaMetadataRetriever.addMetadata(sources[row], MediaMetadataRetriever.METADATA_KEY_YEAR, "200" + row);
            assertTrue(host.contextItem(row, R.string.audio_context_menu_track_info));
            assertEquals(Arrays.asList("Artist " + row, "Album " + row, "200" + row), Arrays.asList(
                    dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text)));
        }
        assertEquals("Remote track", dialogText(R.id.title_text));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() {
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        host.start((Intent) null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog before = ScreenHost.latestDialog();
        host.recreate();
        assertNotSame(before, ScreenHost.latestDialog());
        assertTrue(ScreenHost.latestDialog().isShowing());
        assertEquals("Silence", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void eachSoundTypeIsSet() {
        host.start((Intent) null);
        for (int i = 0; i < SOUND_TYPES.length; i++) {
            assertTrue(host.contextItem(0, SOUND_OPTIONS[i]));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[i]));
        }
    }

    @Test
    public void writeSettingsAreAskedOfThisAppAndTheSoundIsSetOnlyOnceGranted() {
        setSettingsWritable(false);
        host.start((Intent) null);
        ShadowActivity screen = shadowOf(host.screen);
        for (boolean granted : new boolean[] {false, true}) {
            assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
            ((AlertDialog) ScreenHost.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
            assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
            setSettingsWritable(granted);
            screen.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            host.pump();
            assertEquals(granted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
            setSettingsWritable(false);
        }
    }

    @Test
    public void withoutStorageAccessTheSoundIsSetOnlyOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.start((Intent) null);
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
        Intent sent = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(0);
        assertTrue(host.menu(R.id.share));
        assertEquals("Listening to Silence", shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        host.start(new Intent(app, Audio566900.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Remote track", service().getNowPlayingText());
    }
}
