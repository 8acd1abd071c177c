/*
 * Saves one AudioCacheMap handed over in the intent to a private app file and answers with a
 * broadcast naming that file. The result intent starts with the SAVED action and is switched to
 * ERROR only when opening, writing or closing the file throws. Either way it carries FILENAME, so
 * the receiver can tell which save finished.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in app storage for AudioCacheService, then
 * broadcasts SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUDIO_CACHE");
        final Intent result = new Intent("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.SAVED");
        try {
            // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                // Closing in finally flushes the buffered bytes, so a failure on close also turns
                // the result into ERROR.
                out.close();
            }
        } catch (IOException e) {
            result.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported.
        result.setPackage(getPackageName());
        result.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
