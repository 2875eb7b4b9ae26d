/*
 * Tests the task that reads a stream server's status page: given a stream URL it fetches the
 * /7.html page from the same host and port and parses the comma-separated body into a TrackInfo2.
 * The AsyncTask executor runs work on the calling thread, so execute finishes the network read at
 * once and idling the main looper delivers the result to the callback.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // The background work runs inline inside execute, so only the result delivery waits on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the status page exists; the stream path itself would never end.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns whatever the callback received, or null if it was never called.
     */
    private TrackInfo2 lookUp(String streamUrl) {
        AtomicReference<TrackInfo2> result = new AtomicReference<>();
        new MetadataTask(result::set).execute(streamUrl);
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        // Fields in order: current listeners, status, peak, maximum, unique listeners, bitrate,
        // then everything after the sixth comma as the title, commas kept and &amp; decoded.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Live &amp; Loud</body></html>";

        TrackInfo2 info = lookUp(streamUrl());

        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void malformedOrUnreachablePagesGiveTheEmptyResult() {
        page = "<html><body>Not a status line</body></html>";
        // Each failure, whether no status line, a non-number field or a stopped server, gives the
        // same shared empty instance, as assertSame checks.
        assertSame(TrackInfo2.empty(), lookUp(streamUrl()));

        page = "<html><body>12,1,30,x,9,128,Song</body></html>";
        assertSame(TrackInfo2.empty(), lookUp(streamUrl()));

        String unreachable = streamUrl();
        server.stop(0);
        assertSame(TrackInfo2.empty(), lookUp(unreachable));
    }
}
