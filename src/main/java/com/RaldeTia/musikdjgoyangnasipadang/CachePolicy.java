/*
 * Fixed switches for the audio cache plus one storage check; the two policy flags always return
 * true.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.os.Environment;

/**
 * When the audio cache may download and keep tracks.
 */
final class CachePolicy {
    // Downloads go to external storage (AudioCacheMap.getCacheDirPath).
    static boolean isStorageReady() {
        // True only for MEDIA_MOUNTED; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloaded files are kept; when false the screens clear the cached flag of their records.
    static boolean isCachingEnabled() {
        return true;
    }

    // A record left QUEUED (its process ended before the download began) is downloaded again.
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
