/*
 * Tests the audio cache service end to end: each test binds a service instance, sends it action
 * intents through onStartCommand, and waits for the local broadcasts it sends back. A local
 * HttpServer on a free port serves a fake audio body for paths ending in .mp3 and an HTML page
 * otherwise, with status 404 for paths starting with /missing. Services that the cache service
 * starts are picked up from the shadow application, built and run by runStartedServices, and their
 * background loopers are idled so their replies reach the main looper. There the receiver
 * registered in setUp collects them into received. Every controller built is kept in started so
 * that tearDown destroys it.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService through its intents and binding; the services it starts are run as the
 * system would run them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the cache service uses; all names in these
     * tests are built from it.
     */
    private static final String P = "com.example.audioapp.";
    /**
     * Served for every .mp3 path; only its bytes matter, since the downloaded file is compared
     * with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; await removes each one it returns, so a later await for the
     * same event needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Controllers of bound services and of every service started from them, destroyed in tearDown;
     * cacheMapIsSavedAndLoadedBack takes one out to destroy it earlier.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean audio = path.endsWith(".mp3");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            final byte[] body = audio ? AUDIO : "<html>Not here</html>".getBytes();
            // Status and body follow the path: /track.mp3 gives 200 with audio, /missing.mp3 gives
            // 404 with audio headers, /page gives 200 with HTML.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        final IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // The default category is added so broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Creates the service but returns the instance held by the binder's serviceReference, the
     * object a client would reach through binding.
     */
    private AudioCacheService bind() {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        final ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // Every command uses flags 0 and start id 1; for example extra "FROM_URI" becomes the key
        // P + "extra.FROM_URI".
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /**
     * Runs the services that were started and the main looper until the cache service broadcasts
     * event, and returns that broadcast.
     */
    private Intent await(String event) throws Exception {
        // Downloads run on real threads over a real socket, so this polls by wall-clock time, up
        // to ten seconds, running started services, draining the main looper and scanning
        // received, then sleeping 10 ms between rounds.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + event)) {
                    // Returns the earliest matching broadcast and removes it, leaving any others
                    // of the same event for a later await.
                    return received.remove(i);
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("no " + event + " broadcast");
        return null;
    }

    /** Runs the services that were started to their end; what they broadcast waits on the main looper. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service class is taken from the intent's component; asSubclass throws if that
            // class is not a Service.
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each started service gets one create and one startCommand, and its controller is
            // kept for tearDown.
            started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        // Then every other looper whose thread is still alive is idled, so work queued there runs
        // and its broadcasts are posted to the main looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void downloadLandsInTheCacheAndDeleteRemovesIt() throws Exception {
        final AudioCacheService service = bind();
        final String uri = baseUrl + "/track.mp3";
        send(service, "DOWNLOAD", "FROM_URI", uri);
        final Intent downloaded = await("DOWNLOADED");
        // TO_PATH names the cached file, which is read back and compared with AUDIO.
        final File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // Once the download is done the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // a file already in the cache is not downloaded again, and leaves no notification
        send(service, "DOWNLOAD", "FROM_URI", uri);
        // Only the main looper runs here, no started services, yet the service must stay out of
        // the foreground for a URI it already holds.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service, "DELETE", "FROM_URI", uri);
        // DELETE reports the same path that DOWNLOADED gave.
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void failedDownloadsBroadcastTheirErrorMessage() throws Exception {
        final AudioCacheService service = bind();
        // a missing file, and an HTML page where audio was expected
        for (String uri : new String[] {baseUrl + "/missing.mp3", baseUrl + "/page"}) {
            send(service, "DOWNLOAD", "FROM_URI", uri);
            final Intent error = await("ERROR");
            // Error broadcasts carry the URI in the FILE extra, not in FROM_URI.
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"),
                    error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri.endsWith("page") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() throws Exception {
        final String cacheFile = "test_cache.dat";
        final String uri = baseUrl + "/queued.mp3";
        final String later = baseUrl + "/later.mp3";
        final AudioCacheService first = bind();
        first.setCurrentFile(cacheFile);
        // Loading a file that does not exist yet broadcasts ERROR; it is awaited here so it is no
        // longer in received.
        await("ERROR"); // no such cache file yet
        first.setState(uri, CacheItem.CacheState.QUEUED);
        send(first, "SAVE_CACHE", "FILENAME", cacheFile);
        // Runs the saver now, so the file is written before the change below.
        runStartedServices();
        // a change made after the saver wrote the file, before its reply: saved when the service ends
        Thread.sleep(5);
        // This entry is only in the file if the service writes the map again when destroyed; the
        // second instance checks that it was loaded.
        first.setState(later, CacheItem.CacheState.QUEUED);
        assertEquals(cacheFile, await("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Iterates over a copy because the matching controller is removed from started; destroying
        // it is what triggers the final save.
        for (ServiceController<?> controller : new ArrayList<>(started)) {
            if (controller.get() == first) {
                started.remove(controller);
                controller.destroy();
            }
        }
        // Runs any service that the destroyed instance started.
        runStartedServices();

        // a new process: nothing registered, the map comes from the file
        AudioCacheService.registerMap(cacheFile, null);
        final AudioCacheService second = bind();
        second.setCurrentFile(cacheFile);
        assertEquals(cacheFile, await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(uri).state);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(later).state);
    }
}
