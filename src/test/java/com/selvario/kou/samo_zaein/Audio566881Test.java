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
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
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

@RunWith(RobolectricTestRunner.class)
public class Audio566881Test {

    private static final String REMOTE = "https://example.com/audio/Audio566881/track.mp3";
    private static final String[] PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenHost<Audio566881> host = new ScreenHost<>(Audio566881.class);
    private final AtomicInteger pageHits = new AtomicInteger();
    private volatile String page = "<html><body>5,1,9,100,4,128,Song Title</body></html>";
    private HttpServer server;

    @Before
    public void setUp() {
        ScreenHost.media(60000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** As the system settings screen grants or refuses WRITE_SETTINGS. */
    private void canWriteSettings(boolean granted) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Taps OK on the dialog that asks for a permission. */
    private void confirm() {
        ((AlertDialog) ScreenHost.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private String shown(Dialog dialog, int id) {
        return ScreenHost.text(dialog.findViewById(id));
    }

    @Test
    public void theListShowsThePlaylist() {
        host.start((Intent) null);
        assertEquals(Arrays.asList("Silence\nA short silent clip bundled with the app", "Remote track\nAn audio file from the web",
                "Live stream\nA live internet radio stream"), host.rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPauseSkipAndSeek() {
        host.start((Intent) null);
        host.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Remote track", ((TextView) host.screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(host.screen.findViewById(R.id.pause).isShown());

        host.click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(host.screen.findViewById(R.id.play).isShown());
        host.click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Silence", service().getCurrentItem().title);

        // A key press moves the thumb as a drag does: by a twentieth of the track.
        host.screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        assertEquals(3, service().getPosition() / 1000);
        assertEquals("0:03", ((TextView) host.screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatApplyToThePlayingListAndAreKept() {
        host.start((Intent) null);
        host.tapRow(0);
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ScreenHost.latestToast());
        assertTrue(host.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        host.recreate();
        host.menu(R.id.shuffle_mode);
        assertTrue(host.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menuItem(R.id.repeat_mode_all).isChecked());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAnew() {
        host.start((Intent) null);
        Object before = ((PlaylistAdapter) host.list().getAdapter()).getItem(0);
        assertTrue(host.menu(R.id.refresh));
        assertNotSame(before, ((PlaylistAdapter) host.list().getAdapter()).getItem(0));
        assertEquals(3, host.rows().size());
    }

    /** A saved playlist whose live stream is served on 127.0.0.1, which the screen loads as it starts. */
    private void startWithLocalStream() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.isEmpty() ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String[] files = app.getResources().getStringArray(R.array.Audio566881_track_files);
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist saved = new Playlist.PlaylistExpander("Audio566881/playlist_1006942_841869_566881", "Audio 2")
                .addTracks(files, app.getResources().getStringArray(R.array.Audio566881_track_titles),
                        app.getResources().getStringArray(R.array.Audio566881_track_descriptions),
                        app.getResources().getStringArray(R.array.Audio566881_track_types)).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio566881_playlist.json");
        host.start((Intent) null);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndAFailedLookupIsNotRepeated() throws IOException {
        startWithLocalStream();
        assertTrue(host.contextItem(2, R.string.audio_context_menu_track_info));
        Dialog dialog = ScreenHost.latestDialog();
        assertEquals("Live stream\n\nSong Title", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
        assertEquals("", shown(dialog, R.id.artist_text));

        page = "";
        host.contextItem(2, R.string.audio_context_menu_track_info);
        host.contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals(2, pageHits.get());
        assertTrue(ScreenHost.latestDialog().isShowing());
    }

    private void assertTags(String artist, String album, String year) {
        Dialog dialog = ScreenHost.latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(artist, shown(dialog, R.id.artist_text));
        assertEquals(album, shown(dialog, R.id.album_text));
        assertEquals(year, shown(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndSurvivesRecreation() {
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.ASSET, METADATA_KEY_ARTIST, "Quiet Band");
        ShadowMediaMetadataRetriever.addMetadata(ScreenHost.ASSET, METADATA_KEY_YEAR, "2001");
        host.start((Intent) null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_track_info));
        assertEquals("Silence", shown(ScreenHost.latestDialog(), R.id.title_text));
        assertTags("Quiet Band", "", "2001");

        host.recreate();
        assertEquals("Silence", shown(ScreenHost.latestDialog(), R.id.title_text));
        assertTags("Quiet Band", "", "2001");
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ARTIST, "Far Band");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Far Album");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_YEAR, "1999");
        host.start((Intent) null);
        assertTrue(host.contextItem(1, R.string.audio_context_menu_track_info));
        assertTags("Far Band", "Far Album", "1999");
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaults() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(PERMISSION);
        host.start((Intent) null);
        assertTrue(host.contextItem(0, R.string.audio_context_menu_ringtone));
        assertTrue(host.contextItem(0, R.string.audio_context_menu_notification_sound));
        assertTrue(host.contextItem(0, R.string.audio_context_menu_alarm_sound));
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    private void answerPermission(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSION);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(host.screen).receiveResult(shadowOf(host.screen).getNextStartedActivity(), Activity.RESULT_OK, answer);
        host.pump();
    }

    @Test
    public void refusedPermissionsSetNoSoundAndGrantedOnesDo() {
        canWriteSettings(false);
        host.start((Intent) null);
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        Intent settings = shadowOf(host.screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(host.screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.pump();
        assertNull(shadowOf(host.screen).getLastRequestedPermission());

        // Granted on the settings screen, the storage permission is asked for next.
        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        canWriteSettings(true);
        shadowOf(host.screen).receiveResult(shadowOf(host.screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(host.screen).getLastRequestedPermission().requestCode);
        answerPermission(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        host.contextItem(0, R.string.audio_context_menu_alarm_sound);
        answerPermission(true);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        host.start((Intent) null);
        assertTrue(host.contextItem(1, R.string.audio_context_menu_share));
        Intent send = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote track " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));

        host.tapRow(0);
        assertTrue(host.menu(R.id.share));
        assertEquals("Listening to Silence", shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraStartsThatTrack() {
        host.start(new Intent(app, Audio566881.class).putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Live stream", service().getCurrentItem().title);
        assertFalse(host.screen.findViewById(R.id.play).isShown());
    }
}
