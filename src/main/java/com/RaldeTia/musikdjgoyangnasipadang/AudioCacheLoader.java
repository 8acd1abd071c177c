/*
 * Background service that loads the saved audio cache map. onHandleIntent opens the named private
 * file, parses it with AudioCacheMap.readFrom and broadcasts the map within this package. A
 * missing file yields an empty map under the same LOADED action. Any other read failure switches
 * the action to ERROR and sends no map.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file in app storage for AudioCacheService and broadcasts LOADED with the map
 * in AUDIO_CACHE, or ERROR; both carry the same FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is echoed in the reply however the load ends, so a listener can match replies
        // to files.
        final String fileName = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");
        final Intent result = new Intent("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.LOADED");
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                result.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } finally {
                // The file closes in finally, so a parse that fails part way still releases it
                // before the ERROR broadcast.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Not saved yet: an empty cache, which the service then saves under this name.
            result.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException e) {
            result.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService's receivers are not exported.
        result.setPackage(getPackageName());
        result.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
