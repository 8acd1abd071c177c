/*
 * Handles one request at a time on the IntentService's worker thread. It reads the track, its
 * asset folder and the sound type from the intent extras, copies the audio into the matching
 * public sound folder, and sets the resulting MediaStore URI as the system default for that type.
 * The copy follows the platform level: from Q the MediaStore insert places the file and supplies
 * its output stream, while before Q the file is written directly and its row deleted and added
 * again. Either way a broadcast whose action ends in RINGTONE_SET or ERROR reports the outcome to
 * the app's own receivers.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared sound folder of the requested type, registers it in MediaStore
 * and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the result actions, so senders and receivers must use
     * the same text.
     */
    private static final String PREFIX = "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";

        try {
            // An IOException or SecurityException from the copy or from setting the default is
            // reported as ERROR; other exceptions are not caught.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
        } catch (IOException | SecurityException e) {
            result = "ERROR";
        }

        sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()));
    }

    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification get their own folders; every other type goes to the ringtones
        // folder.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        // Keeps the last path segment of the uri, e.g. "dir/song.mp3" gives "song.mp3".
        final String name = new File(item.uri).getName();
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Opened first, so a missing track leaves no MediaStore entry behind.
        final InputStream in = item.isAsset() ?
                getAssets().open(AudioService.assetPath(folder, item.uri)) :
                item.isCacheable() ? new URL(item.uri).openStream() :
                new FileInputStream(item.uri);
        final Uri uri;
        final OutputStream out;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file under the shared folder and hands out the stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row exists before any bytes are written; its file location follows from
                // RELATIVE_PATH and DISPLAY_NAME.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that cannot be made surfaces as an
                // IOException from FileOutputStream.
                dir.mkdirs();
                final File file = new File(dir, name);
                final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy set before owns the path; its old entry would block the new one.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = resolver.insert(table, values);
                out = new FileOutputStream(file);
            }

            try {
                final byte[] buffer = new byte[8192];
                int n;

                // Copies in 8192-byte chunks until read returns -1.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing the target writes out the file before the URI is returned and set as the
                // default.
                out.close();
            }
        } finally {
            // The source is closed even when opening or writing the target fails.
            in.close();
        }

        return uri;
    }
}
