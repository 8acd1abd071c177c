/*
 * Tests the playlist-manager IntentServices. manager registers a receiver for one screen's five
 * broadcast names and creates the service, send delivers intents with rising start ids, and next
 * polls the main looper until the worker's broadcast arrives. A server on port 18765 serves an M3U
 * list. httpStatus and holdResponse steer its answer, and two latches tell the test the request
 * arrived and let it choose when the answer goes out. The current playlist is held statically on
 * the manager class: set before EXPAND or SAVE, read afterward.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the playlist managers as Android does: intents to the IntentService (its worker thread
 * does the work), results as broadcasts to a registered receiver. Audio286203's list is the
 * expandable one; its remote playlist is served on the loopback port of the url resources.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";
    private static final String EXTRA = RT + "PlaylistManager.extra.";
    private static final String FILE = "Audio286203_playlist.json";
    /**
     * One titled absolute entry, then a bare relative name after a blank line. Expansion turns
     * them into "First remote" and a full url ending in b.mp3.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,First remote\nhttp://127.0.0.1:18765/a.mp3\n\nb.mp3\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * requested opens once the server has received the playlist request. release holds the
     * response while holdResponse is set, and tearDown opens it so no handler waits out its 10 s.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them.
     */
    private volatile int httpStatus = 200;
    private volatile boolean holdResponse;
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A fixed port, because the url resources point at it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/playlist.m3u", exchange -> {
            requested.countDown();
            try {
                if (holdResponse) {
                    release.await(10, TimeUnit.SECONDS);
                }
                final byte[] body = M3U.getBytes("UTF-8");
                exchange.sendResponseHeaders(httpStatus, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Any failure in the handler just closes the exchange, so the client sees a failed
                // fetch instead of waiting.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * The default category is added to the filter so broadcasts that carry it still match.
     */
    private IntentService manager(Class<? extends IntentService> type, String screen) {
        final IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(RT + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return Robolectric.buildService(type).create().get();
    }

    private Audio286203_PlaylistManager manager() {
        return (Audio286203_PlaylistManager) manager(Audio286203_PlaylistManager.class, "Audio286203");
    }

    private static Intent action(String screen, String name) {
        return new Intent(RT + screen + ".PlaylistManager.action." + name);
    }

    /**
     * maxAge is the oldest saved file, in milliseconds, that LOAD accepts. 86400000 accepts a
     * just-written file; 10 rejects it after the 20 ms sleep.
     */
    private static Intent load(long maxAge) {
        return action("Audio286203", "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Passes the resource arrays for the local tracks and a file to save to. Because of
     * SAVE_AFTER_EXPANDING, PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private static Intent expand() {
        return action("Audio286203", "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio286203_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio286203_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio286203_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio286203_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void send(IntentService service, Intent intent) {
        // A fresh start id for each intent.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Waits for the next broadcast (the worker sends, the main looper delivers) and checks its action. */
    private Intent next(String screen, String broadcast) throws InterruptedException {
        // Polls for up to 10 s. Broadcasts sent from the worker thread are delivered on the main
        // looper, so it must be idled.
        final long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no broadcast " + broadcast, !received.isEmpty());
        // Broadcasts are taken in arrival order, so tests assert them in the order they are sent.
        final Intent intent = received.remove(0);
        assertEquals(RT + screen + ".PlaylistManager.broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private Intent next(String broadcast) throws InterruptedException {
        return next("Audio286203", broadcast);
    }

    /** The skeleton list a screen hands over before EXPAND. */
    private static void setSkeleton() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Audio286203/playlist_772165_417767_286203";
        // The skeleton has only a path; EXPAND fills in its tracks.
        Audio286203_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private static List<String> uris(Playlist playlist) {
        final List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void loadOfMissingFileAnswersNotLoaded() throws Exception {
        // A fresh app has no saved file, so LOAD reports NOT_FOUND.
        send(manager(), load(86400000));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesRemoteTracksSavesAndLoadsThemBack() throws Exception {
        final Audio286203_PlaylistManager service = manager();
        setSkeleton();
        send(service, expand());
        assertEquals("Audio286203/playlist_772165_417767_286203", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        next("PLAYLIST_SAVED");
        final Playlist expanded = Audio286203_PlaylistManager.getCurrentPlaylist();
        // Expanded order: the local track from resources, the two M3U entries, then the stream
        // url.
        assertEquals(java.util.Arrays.asList("track1.wav", "http://127.0.0.1:18765/a.mp3", "http://127.0.0.1:18765/b.mp3",
                "http://127.0.0.1:18765/stream"), uris(expanded));
        assertEquals("First remote", expanded.itemAt(1).title);
        assertEquals(AudioItem.Source.REMOTE, expanded.itemAt(2).source);
        assertEquals("Audio286203", expanded.folder);

        send(service, load(86400000));
        next("PLAYLIST_LOADED");
        final Playlist loaded = Audio286203_PlaylistManager.getCurrentPlaylist();
        // LOAD yields a new Playlist object, equal in content and order to the expanded one.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("First remote", loaded.itemAt(1).title);

        // Sleeps past the 10 ms max age, so the saved file counts as stale.
        Thread.sleep(20);
        send(service, load(10));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        final Audio286203_PlaylistManager service = manager();
        // Any list will do, so Audio286204's resources are reused.
        Audio286203_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio286204_track_files, R.array.Audio286204_track_titles,
                R.array.Audio286204_track_descriptions, R.array.Audio286204_track_types).build());
        send(service, action("Audio286203", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The status is also stored and can be read back through readStatus.
        assertEquals(PlaylistManagerStatus.SAVED, Audio286203_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws Exception {
        // The server holds its answer, so CANCEL is sent while the expansion is still waiting on
        // the fetch.
        holdResponse = true;
        final Audio286203_PlaylistManager service = manager();
        setSkeleton();
        send(service, expand());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        send(service, action("Audio286203", "CANCEL"));
        // The fetch finishes only after CANCEL, and the expansion still ends as
        // CANCELLED_EXPANDING.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio286203_PlaylistManager.readStatus(app));
    }

    @Test
    public void failingFetchEndsErrorExpanding() throws Exception {
        // The server still sends the M3U body but with status 404. Expansion must treat this as an
        // error, and no playlist file is written.
        httpStatus = 404;
        final Audio286203_PlaylistManager service = manager();
        setSkeleton();
        send(service, expand());
        assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }

    /** The other six managers answer on their own screen's broadcast names (13's after its prefix mend). */
    @Test
    public void everyManagerAnswersLoadOnItsScreensNames() throws Exception {
        final Object[][] managers = {
            {Audio286204_PlaylistManager.class, "Audio286204"}, {Audio286207_PlaylistManager.class, "Audio286207"},
            {Audio286208_PlaylistManager.class, "Audio286208"}, {Audio286210_PlaylistManager.class, "Audio286210"},
            {Audio286211_PlaylistManager.class, "Audio286211"}, {Audio286213_PlaylistManager.class, "Audio286213"},
        };
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked")
            final IntentService service = manager((Class<? extends IntentService>) m[0], (String) m[1]);
            // The file name follows each screen's own pattern, and the fresh app has none of them,
            // so every manager answers NOT_FOUND.
            send(service, action((String) m[1], "LOAD").putExtra(EXTRA + "FILENAME", m[1] + "_playlist.json"));
            assertEquals("NOT_FOUND", next((String) m[1], "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }
}
