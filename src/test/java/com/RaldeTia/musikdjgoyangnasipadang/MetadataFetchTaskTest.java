/*
 * Runs MetadataFetchTask against a local HTTP server. The task is given a /stream url, but the
 * server answers only /7.html with a page the test sets, so the figures checked can only come from
 * that page. fetch waits for the background work, then idles the main looper so the callback
 * stores its result in received.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it after the test thread writes it.
     */
    private volatile String page;
    private TrackMetadata received;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the url is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes(StandardCharsets.UTF_8);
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

    private TrackMetadata fetch(String statusPage) throws Exception {
        page = statusPage;
        received = null;
        final MetadataFetchTask task = new MetadataFetchTask(metadata -> received = metadata);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // Bounded wait for the background work. The result callback is posted to the main looper,
        // hence the idle that follows.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void readsTheServerFiguresFromItsStatusPage() throws Exception {
        // The body holds comma-separated figures in order: listeners, online, peak, max, unique
        // and bitrate, then the title. The title's own comma survives, so only the first six
        // commas split.
        final TrackMetadata metadata = fetch("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());

        // A page without the figures yields the shared empty instance itself, not a copy.
        assertSame(TrackMetadata.empty(), fetch("<html><body>Server busy</body></html>"));
    }
}
