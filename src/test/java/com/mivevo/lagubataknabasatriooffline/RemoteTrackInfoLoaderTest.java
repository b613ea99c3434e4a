/*
 * Runs RemoteTrackInfoLoader against a local HTTP server that answers every path with the page the
 * test sets, and records what the loader's callback receives. load starts the task with the stream
 * address and waits up to twenty seconds for its background work. It then idles the main looper so
 * the result callback runs before the assertions. The server also records the requested path,
 * which shows which page the loader asks for in place of the stream.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteTrackInfoLoaderTest {

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String page;
    private volatile String requested;
    private String streamUri;

    /**
     * A live item whose uri startServer points at the local stream address; the callback must
     * report this same instance.
     */
    private final AudioItem item = new AudioItem("", "Radio", "", AudioItem.Source.LIVE);
    private TrackInfoLoader.Status status;
    private AudioItem reported;
    private LoadedTrack track;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path and encodes the body as ISO-8859-1.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mp3";
        item.uri = streamUri;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader((status, item, track) -> {
            this.status = status;
            this.reported = item;
            this.track = track;
        }, item);
        loader.execute(streamUri);
        // get blocks until the background work ends; the callback still waits for the main looper
        // to be idled.
        loader.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageFillsTheTrack() throws Exception {
        // The body holds six comma-separated numbers, then a title that itself contains a comma
        // and an entity. The test expects the numbers to fill current listeners, online status,
        // peak, max, total listeners and bitrate in that order, and the decoded rest of the line
        // to become the name.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,25,128,Batak &amp; Friends - Song, Live</body></html>";
        load();

        // The loader requests /7.html on the stream's host, not the stream path.
        assertEquals("/7.html", requested);
        assertEquals(TrackInfoLoader.Status.OK, status);
        assertSame(item, reported);
        assertEquals("Batak & Friends - Song, Live", track.getName());
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.onlineStatus);
        assertEquals(30, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(25, track.totalListeners);
        assertEquals(128, track.bitrate);
    }

    @Test
    public void pageWithoutStatusIsBadResponseAndNoServerIsError() throws Exception {
        page = "<html><body>It works!</body></html>";
        load();
        assertEquals(TrackInfoLoader.Status.BAD_RESPONSE, status);
        assertSame(LoadedTrack.empty(), track);

        server.stop(0);
        load();
        assertEquals(TrackInfoLoader.Status.ERROR, status);
        assertSame(LoadedTrack.empty(), track);
    }
}
