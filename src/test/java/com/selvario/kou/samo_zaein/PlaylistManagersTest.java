/*
 * Runs the same three tests against nine IntentService playlist managers, one parameter row each.
 * A row gives the manager class, the base that its action and extra names start from, and the
 * static setter and getter of its current playlist. Actions and broadcasts use base plus the part
 * of the class name before the underscore plus ".PlaylistManager.", while extras use base plus
 * "PlaylistManager.extra.". Intents are handled by calling onHandleIntent by reflection on the
 * test thread; draining the main looper then delivers the manager's broadcasts to the receiver,
 * and the first new one is returned.
 */
package com.selvario.kou.samo_zaein;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Drives each of the nine playlist managers through its intents, as the screens do. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Path of the playlist each test starts from, and the PLAYLIST_ID expected in the replies.
     */
    private static final String ID = "Audio566873/playlist_1006942_841869_566873";
    private static final String FILE = "playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Most managers use the app's own package as base, but three use other bases, so each row
        // names its own.
        String app = "com.selvario.kou.samo_zaein.";
        return Arrays.asList(
                row(Audio566873_PlaylistManager.class, "com.example.vendor.samo_zaein.",
                        Audio566873_PlaylistManager::setPlaylist, Audio566873_PlaylistManager::getCurrentPlaylist),
                row(Audio566881_PlaylistManager.class, app,
                        Audio566881_PlaylistManager::setCurrentPlaylist, Audio566881_PlaylistManager::getCurrentPlaylist),
                row(Audio566895_PlaylistManager.class, "com.example.player.",
                        Audio566895_PlaylistManager::setCurrentPlaylist, Audio566895_PlaylistManager::getCurrentPlaylist),
                row(Audio566896_PlaylistManager.class, app,
                        Audio566896_PlaylistManager::setCurrentPlaylist, Audio566896_PlaylistManager::getCurrentPlaylist),
                row(Audio566898_PlaylistManager.class, app,
                        Audio566898_PlaylistManager::setCurrentPlaylist, Audio566898_PlaylistManager::getCurrentPlaylist),
                row(Audio566899_PlaylistManager.class, app,
                        Audio566899_PlaylistManager::setCurrentPlaylist, Audio566899_PlaylistManager::getCurrentPlaylist),
                row(Audio566900_PlaylistManager.class, "com.example.musicapp.",
                        Audio566900_PlaylistManager::setCurrentPlaylist, Audio566900_PlaylistManager::getCurrentPlaylist),
                row(Audio566901_PlaylistManager.class, app,
                        Audio566901_PlaylistManager::setCurrentPlaylist, Audio566901_PlaylistManager::getCurrentPlaylist),
                row(Audio566903_PlaylistManager.class, app,
                        Audio566903_PlaylistManager::setCurrentPlaylist, Audio566903_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] row(Class<? extends IntentService> manager, String base, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist) {
        // Row order matches the constructor's parameters; the simple name comes first because it
        // names each run and builds the prefix.
        return new Object[] {manager.getSimpleName(), manager, base, setPlaylist, getPlaylist};
    }

    private final Class<? extends IntentService> manager;
    /** Prefix of the actions and broadcasts, and of the extras. */
    private final String prefix;
    private final String extra;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentServiceController<? extends IntentService> controller;

    public PlaylistManagersTest(String name, Class<? extends IntentService> manager, String base,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.manager = manager;
        // For example Audio566881_PlaylistManager with base "com.selvario.kou.samo_zaein." gives
        // "com.selvario.kou.samo_zaein.Audio566881.PlaylistManager.".
        this.prefix = base + name.substring(0, name.indexOf('_')) + ".PlaylistManager.";
        this.extra = base + "PlaylistManager.extra.";
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created: intents are handled through handle, and CANCEL goes through
        // onStartCommand.
        controller = Robolectric.buildIntentService(manager).create();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = ID;
        // Each test starts with an empty playlist at path ID as the manager's current one; the
        // cancel test checks it is still empty afterwards.
        setPlaylist.accept(expander.build());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        Intent expanded = handle(expandIntent());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(ID, expanded.getStringExtra(extra + "PLAYLIST_ID"));
        // Expanding from the Audio566873 resource arrays gives three items.
        assertEquals(3, getPlaylist.get().size());

        Intent saved = handle(intent("action.SAVE").putExtra(extra + "FILENAME", FILE));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());

        // Clearing the current playlist makes LOAD take it from the saved file.
        setPlaylist.accept(null);
        Intent loaded = handle(intent("action.LOAD").putExtra(extra + "FILENAME", FILE));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // A successful load records status FRESH in preferences named after the prefix without its
        // trailing dot.
        assertEquals("FRESH", context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
        // The third item's live-stream type survives the save and load.
        assertTrue(getPlaylist.get().getItem(2).type.isLiveStream());
    }

    @Test
    public void doesNotLoadStaleMissingOrBrokenFiles() throws Exception {
        new Playlist.PlaylistLoader(getPlaylist.get()).save(context, FILE);
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Moves the saved timestamp back two days, 2 × 86,400,000 = 172,800,000 ms, so loading
        // reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes(UTF_8));

        // An old file, an absent file and a file that is not JSON give STALE, NOT_FOUND and
        // ERROR_LOADING, each in a PLAYLIST_NOT_LOADED broadcast.
        for (String[] load : new String[][] {{FILE, "STALE"}, {"missing.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}}) {
            Intent notLoaded = handle(intent("action.LOAD").putExtra(extra + "FILENAME", load[0]));
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(load[1], notLoaded.getStringExtra(extra + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        // CANCEL is handed to onStartCommand, not onHandleIntent, and the expansion handled
        // afterwards still sees it.
        controller.get().onStartCommand(intent("action.CANCEL"), 0, 1);

        Intent error = handle(expandIntent());
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(extra + "STATUS"));
        // The cancelled expansion added nothing to the playlist.
        assertEquals(0, getPlaylist.get().size());
    }

    private Intent intent(String action) {
        return new Intent(prefix + action, null, context, manager);
    }

    private Intent expandIntent() {
        // Every manager is expanded from the same Audio566873 resource arrays.
        return intent("action.EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio566873_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio566873_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio566873_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio566873_track_types);
    }

    /** Runs the intent as the service's worker thread would and returns its first broadcast. */
    private Intent handle(Intent intent) throws Exception {
        int sent = broadcasts.size();
        // onHandleIntent is protected, so it is reached by reflection and run on the test thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast after those already collected; if the intent sent none, this throws
        // IndexOutOfBoundsException.
        return broadcasts.get(sent);
    }
}
