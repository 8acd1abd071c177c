/*
 * Runs SetRingtoneService's intent handling directly and judges it by the last broadcast it sends,
 * the default tone RingtoneManager then reports, the bytes written to the inserted MediaStore row
 * and the flags in that insert. Each of the three sources is paired with one tone type, so every
 * kind of copy and every type runs once; a track that doesn't exist must answer with the error
 * action and insert nothing.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Sends SetRingtoneService the intent the screens' context menu sends, for a bundled tone, a
 * local file and a remote track (loopback server); MediaStore is Robolectric's recording content
 * resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of both the extra names and the actions of the answering broadcasts.
     */
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String handle(AudioItem item, String folder, int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RT + "AUDIO_ITEM", item);
        intent.putExtra(RT + "AUDIO_FOLDER", folder);
        intent.putExtra(RT + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the calling thread with the same intent, so the work and its
        // broadcast are finished before the last broadcast is read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void eachTypeCopiesTheTrackAndBecomesTheDefault() throws IOException {
        final byte[] tone;
        try (InputStream in = app.getAssets().open("Audio286204/track1.wav")) {
            tone = in.readAllBytes();
        }
        final File file = new File(app.getFilesDir(), "local.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tone);
        }
        final AudioItem asset = new AudioItem(AudioItem.Source.ASSET, "track1.wav", "Tone 1", "");
        final AudioItem local = new AudioItem(AudioItem.Source.FILE, file.getPath(), "Local", "");
        // Port 0 takes any free loopback port; the remote URL is then built from the port actually
        // bound.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
        final AudioItem remote = new AudioItem(AudioItem.Source.REMOTE,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav", "Remote", "");
        final AudioItem[] items = {asset, local, remote};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        final ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // Item i goes with type i and flag i: the bundled tone becomes the ringtone, the local
        // file the notification and the remote track the alarm.
        for (int i = 0; i < types.length; i++) {
            // The resolver numbers its inserts 1, 2, 3 after the table's uri.
            final Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Registered before the service runs, so its write to the new row lands in copy for
            // the byte comparison.
            resolver.registerOutputStream(expected, copy);

            assertEquals(RT + "RINGTONE_SET", handle(items[i], "Audio286204", types[i]));

            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(tone, copy.toByteArray());
            final ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            for (int f = 0; f < flags.length; f++) {
                // f == i is boxed to a Boolean, so a flag missing from the insert reads as null
                // and fails; all three flags must be present, and only the one for this type may
                // be true.
                assertEquals(flags[f], f == i, values.getAsBoolean(flags[f]));
            }
        }
        server.stop(0);
    }

    @Test
    public void aMissingTrackAnswersError() {
        final AudioItem missing = new AudioItem(AudioItem.Source.ASSET, "none.wav", "None", "");

        assertEquals(RT + "ERROR", handle(missing, "Audio286204", RingtoneManager.TYPE_ALARM));
        // No insert statements means the service stopped before writing anything to MediaStore.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
