/*
 * Saves a remote file over HTTP to a local path for each start request, while CANCEL requests with
 * the same FROM_URI stop such a download. Requests queue on one worker thread, so downloads run
 * strictly one after another. The cancelled set links the two threads: the main thread marks a URI
 * as a cancel arrives, and the worker checks the mark between reads and clears it when the
 * cancel's own task comes up. Each download broadcasts DOWNLOADING before connecting and then one
 * of DOWNLOADED, CANCELLED or ERROR, all carrying FROM_URI.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request after the other on a worker
 * thread, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL request is
 * marked as it arrives, so that it stops the download that is running.
 */
public class FileDownloader extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // URIs whose download stops at its next read.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI");
        final boolean cancel = "com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.action.CANCEL".equals(intent.getAction());
        // Marked here on the main thread instead of in the queued task, which would only run after
        // the download it targets has ended.
        if (cancel) cancelled.add(fromUri);

        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A download of the same URI queued before this cancel still sees the mark: it
                // connects, reads nothing and reports CANCELLED.
                if (cancel) {
                    // Any download this request could stop has ended by now.
                    cancelled.remove(fromUri);
                } else {
                    download(intent, fromUri);
                }
                // stopSelf(startId) ends the service only when no newer start request has arrived,
                // so queued work is not cut short.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
    }

    private void download(Intent intent, String fromUri) {
        final String toPath = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH");
        final File toFile = new File(toPath);

        final Intent downloading = broadcast("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", toPath);
        sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 15 s for each read; a timeout is an IOException and ends in
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Example: a 404 reply throws with a message such as "HTTP 404 Not Found", which
                // the ERROR broadcast carries.
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // An error page served with 200 is no track: its type is compared without parameters.
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.UNACCEPTABLE_MIME_TYPES");
            final String type = connection.getContentType();
            // Example: "Text/HTML; charset=UTF-8" is reduced to "text/html" before the lookup, so
            // list entries must be lowercase and have no parameters.
            if (unacceptable != null && type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // Has the system create the app's external cache directory: from Android 11 an app
            // cannot create it itself.
            getExternalCacheDir();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toFile);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel mark is tested before every read, so a cancel stops the copy within
                // one 8 KB buffer.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled.contains(fromUri)) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
                toFile.delete();
                sendBroadcast(broadcast("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.CANCELLED", fromUri));
                return;
            }
            final Intent downloaded = broadcast("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADED", fromUri);
            downloaded.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", toPath);
            // AUTOPLAY is passed through from the request unchanged, and is false if absent.
            downloaded.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any failure, including an unacceptable type, removes whatever was written; the
            // message is the exception's toString, class name included.
            toFile.delete();
            final Intent error = broadcast("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.ERROR", fromUri);
            error.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent broadcast(String action, String fromUri) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported.
        intent.setPackage(getPackageName());
        // Every result carries FROM_URI, so the receiver can match it to its request.
        intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
        return intent;
    }
}
