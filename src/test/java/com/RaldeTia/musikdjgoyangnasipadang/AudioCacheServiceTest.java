/*
 * Exercises AudioCacheService the way the screens reach it: directly, through the object read from
 * its binder, and through started intents that runStartedServices replays by hand. A loopback
 * HttpServer on a free port serves four paths: a good track, a server error, an HTML page and a
 * slow endless-looking stream. A receiver records each AudioCache broadcast by the last part of
 * its action, and started records each replayed service with its file name, so tests can assert
 * order as well as counts. await keeps driving started services and the main looper until a
 * condition holds, and fails after ten seconds.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven through the intents and the binder the screens use, against a loopback
 * HTTP server. Robolectric does not run started services: runStartedServices() hands each started
 * intent, parcelled, to the service's one instance, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Broadcasts and the file-action intents use the EX prefix, while the screens' DOWNLOAD and
     * DELETE intents and their extras use RT.
     */
    private static final String EX = "com.ExampleDev.musikdjgoyangnasipadang.";
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";
    /**
     * Body of /track.mp3; only its bytes and the audio/mpeg type it is sent with matter, and
     * downloads are compared with it byte for byte.
     */
    private static final byte[] TRACK = "ID3 not really a track, but audio/mpeg to the cache".getBytes();

    /**
     * Handlers run on these threads, so the slow stream keeps sending while the test thread polls.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * One counter serves all replayed services, so every onStartCommand gets a fresh start id.
     */
    private int startId;
    // AudioCache broadcasts (last part of the action) and started services, in order.
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<String> started = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();

        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/track.mp3", exchange -> reply(exchange, 200, "audio/mpeg", TRACK));
        server.createContext("/broken.mp3", exchange -> reply(exchange, 500, "text/plain", "broken".getBytes()));
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked with no total length; 400 chunks of 1 KiB at 25
            // ms take about ten seconds, long enough to cancel part-way.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(25);
                }
            } catch (IOException | InterruptedException e) {
                // The downloader hung up.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        final IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach broadcasts; any other AudioCache broadcast would go
        // unrecorded.
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(EX + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the broadcast prefix is kept, for example DOWNLOADED.
                broadcasts.add(intent.getAction().substring((EX + "AudioCache.broadcast.").length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        cache = bindCacheService();
    }

    @After
    public void tearDown() {
        // downloader is set only when a test started FileDownloader.
        if (downloader != null) downloader.destroy();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Creates AudioCacheService and reads it from its binder, as a screen's cache connection does.
    private AudioCacheService bindCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called by hand and the service is taken from the ServiceBinder's serviceRef,
        // so tests call the same instance that handles the replayed intents.
        return (AudioCacheService) ((ServiceBinder) cacheController.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    // A screen's fallback intent (DOWNLOAD or DELETE).
    private void sendToCache(String action, String uri) {
        final Intent intent = new Intent(RT + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(RT + "extra.FROM_URI", uri);
        intent.putExtra(RT + "extra.AUTOPLAY", false);
        app.startService(intent);
    }

    private void sendFileAction(String action, String fileName) {
        final Intent intent = new Intent(EX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EX + "extra.FILENAME", fileName);
        app.startService(intent);
    }

    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Writing the intent to a Parcel and reading it back makes its extras cross over as
            // they would between processes.
            final Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The extras' class loader is set so they can be unparcelled when read.
            intent.setExtrasClassLoader(getClass().getClassLoader());

            final String name = intent.getComponent().getClassName();
            // Each entry is the service's simple class name plus the FILENAME extra, so download
            // intents without one record "null".
            started.add(name.substring(name.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EX + "extra.FILENAME"));
            // The cache service and FileDownloader each keep one instance, with FileDownloader
            // created on first use, and get onStartCommand; AudioCacheSaver and AudioCacheLoader
            // are built, handle one intent and are destroyed each time.
            if (name.equals(AudioCacheService.class.getName())) {
                cacheController.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                downloader.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                final ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
                saver.get().onHandleIntent(intent);
                saver.destroy();
            } else {
                final ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
                loader.get().onHandleIntent(intent);
                loader.destroy();
            }
        }
    }

    // Runs started services, worker threads' results and the main looper until the condition holds.
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each round replays queued services, runs the main looper, which delivers the recorded
        // broadcasts, checks the condition and then sleeps 10 ms for worker threads and the
        // server.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a result arriving in the last round
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private int count(String broadcast) {
        return Collections.frequency(broadcasts, broadcast);
    }

    private String downloaded(String path) throws InterruptedException {
        final String uri = base + path;
        sendToCache("DOWNLOAD", uri);
        // This waits for exactly one DOWNLOADED, so it only works as a test's first download.
        await(() -> count("DOWNLOADED") == 1);
        return uri;
    }

    @Test
    public void downloadBroadcastsDownloadingThenDownloadedAndCachesTheFile() throws Exception {
        final String uri = downloaded("/track.mp3");

        // Only DOWNLOADING then DOWNLOADED were sent, with nothing in between.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(cache.getItem(uri).cached);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath()));
    }

    @Test
    public void downloadAgainWithoutOverwriteAnswersAlreadyInCache() throws Exception {
        final String uri = downloaded("/track.mp3");

        sendToCache("DOWNLOAD", uri);
        await(() -> count("ALREADY_IN_CACHE") == 1);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts);
        // After the repeated request the state reads READY, while a freshly loaded item reads
        // DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getState(uri));
    }

    @Test
    public void serverErrorOrHtmlAnswerEndsAsError() throws Exception {
        for (String path : Arrays.asList("/broken.mp3", "/page.mp3")) {
            final String uri = base + path;
            // download(uri, false, false) is called on the service object rather than by intent;
            // both a 500 answer and a text/html body must end as ERROR with no file left behind.
            cache.download(uri, false, false);
            await(() -> cache.getState(uri) == CacheItem.CacheState.ERROR);

            assertFalse(cache.getItem(uri).cached);
            assertFalse(new File(cache.getLocalPath(uri)).exists());
        }
        // One ERROR broadcast per path.
        assertEquals(2, count("ERROR"));
    }

    @Test
    public void cancelDownloadDuringASlowDownloadEndsCancelledWithoutFile() throws Exception {
        final String uri = base + "/slow.mp3";
        cache.download(uri, false, false);
        final File file = new File(cache.getLocalPath(uri));
        // The test waits until bytes have reached the file, so the cancel hits a download that is
        // in progress rather than one not yet started.
        await(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING && file.length() > 0);

        cache.cancelDownload(uri);
        await(() -> cache.getState(uri) == CacheItem.CacheState.CANCELLED);

        // The partial file is removed on cancel.
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheCachedFlag() throws Exception {
        final String uri = downloaded("/track.mp3");
        final File file = new File(cache.getLocalPath(uri));

        sendToCache("DELETE", uri);
        await(() -> count("DELETED") == 1);

        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).cached);
    }

    @Test
    public void saveCacheThenLoadCacheInAFreshServiceRestoresTheItems() throws Exception {
        final String uri = downloaded("/track.mp3");
        final String localPath = cache.getLocalPath(uri);
        // SAVE_CACHE is handled by AudioCacheSaver once runStartedServices replays it.
        sendFileAction("SAVE_CACHE", "saved_cache.dat");
        await(() -> count("SAVED") == 1);
        // Destroying this service and binding a new one leaves nothing in memory, so only the
        // saved file can bring the item back.
        cacheController.destroy();

        cache = bindCacheService();
        assertFalse(cache.containsItem(uri));
        sendFileAction("LOAD_CACHE", "saved_cache.dat");
        await(() -> count("LOADED") == 1);

        assertTrue(cache.isCached(uri));
        assertEquals(localPath, cache.getLocalPath(uri));
        // The loaded item keeps its local path and reads DOWNLOADED.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));
    }

    @Test
    public void requestFileOfASecondFileSavesTheFirstBeforeLoading() throws Exception {
        final String uri = base + "/track.mp3";
        // The first requestFile only starts a loader; there is nothing loaded yet to save.
        cache.requestFile("Audio286203_cache.dat");
        await(() -> count("LOADED") == 1);
        // STOPPED marks the item in the first file's set, so reloading that file later shows
        // whether it was saved.
        cache.setState(uri, CacheItem.CacheState.STOPPED);

        cache.requestFile("Audio286204_cache.dat");
        await(() -> count("LOADED") == 2);
        // The second file's set does not hold the first file's item.
        assertFalse(cache.containsItem(uri));

        cache.requestFile("Audio286203_cache.dat");
        await(() -> count("LOADED") == 3);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getState(uri));
        // Every later change of file saves the current file before loading the next, which is how
        // the STOPPED state came back from the first file.
        assertEquals(Arrays.asList("AudioCacheLoader Audio286203_cache.dat",
                "AudioCacheSaver Audio286203_cache.dat", "AudioCacheLoader Audio286204_cache.dat",
                "AudioCacheSaver Audio286204_cache.dat", "AudioCacheLoader Audio286203_cache.dat"), started);
    }
}
