/*
 * Drives SetRingtoneService end to end under Robolectric and checks both its reply and what it
 * leaves in the media store. setUp starts a local HTTP server for remote tracks and registers a
 * local broadcast receiver that records each reply action with the shared prefix stripped. Every
 * case goes through set, which runs the service once, flushes the main looper and expects exactly
 * one reply. item builds a one-track playlist whose track is either an asset name or a URL on that
 * server.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; replies are recorded with it removed,
     * as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.selvario.kou.samo_zaein.SetRingtoneService.";
    private static final byte[] REMOTE_BYTES = "remote tone".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Serves the remote track on 127.0.0.1; any other path is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            // A length of -1 sends the 404 with no body, while the 200 declares the exact byte
            // count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? REMOTE_BYTES.length : -1);
            if (found) {
                exchange.getResponseBody().write(REMOTE_BYTES);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent that carries a category matches a filter only if the filter lists it, so the
        // default category is added alongside both actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        if (item != null) {
            intent.putExtra(P + "AUDIO_ITEM", item);
        }
        intent.putExtra(P + "AUDIO_FOLDER", "Audio566881");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        results.clear();
        // handleIntent runs the service work on this thread, but local broadcasts are delivered
        // through the main looper, so it must be idled before results is read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private AudioItem item(String uri, String type) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + uri;
        // Asset tracks are given by bare name and remote ones by full server URL; the third array
        // holds one null entry.
        return new Playlist.PlaylistExpander("Audio566881/playlist_1006942_841869_566881", "Songs")
                .addTracks(new String[]{type.equals("asset") ? uri : url}, new String[]{"Tone"}, new String[1], new String[]{type})
                .build().getItem(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachTypeBecomesTheDefault() throws IOException {
        byte[] assetBytes = read(app.getAssets().open("Audio566881/silence.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            // Only the notification case uses the remote track, so one pass covers both the
            // downloaded and the asset source.
            boolean remote = types[i] == RingtoneManager.TYPE_NOTIFICATION;
            assertEquals("RINGTONE_SET", set(remote ? item("tone.mp3", "remote") : item("silence.wav", "asset"), types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(remote ? REMOTE_BYTES : assetBytes, read(app.getContentResolver().openInputStream(sound)));
            // The default URI must lead to a media row flagged for that type and filed under its
            // standard folder, e.g. Alarms for TYPE_ALARM.
            Cursor row = app.getContentResolver().query(sound, new String[]{flags[i], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(folders[i]));
            row.close();
        }
    }

    @Test
    public void aMissingOrUnreadableTrackGivesError() {
        // Three failure routes: no AUDIO_ITEM extra, a URL the server answers with 404, and an
        // asset name not in the assets.
        assertEquals("ERROR", set(null, RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", set(item("gone.mp3", "remote"), RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", set(item("gone.wav", "asset"), RingtoneManager.TYPE_NOTIFICATION));
    }
}
