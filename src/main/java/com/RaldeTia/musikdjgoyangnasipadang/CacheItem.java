/*
 * A plain mutable record with package-level fields; a new one is in state NONE, not cached, and
 * has an empty local path.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * One track's record in the audio cache, keyed by the track's source URI.
 */
class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // A downloaded file is present at localPath.
    boolean cached;
    CacheState state = CacheState.NONE;

    // Kept by AudioCacheMap.
    String localPath = "";
    int index;
    int mediaPlayer;

    // The record of a URI the cache does not know.
    static CacheItem empty() {
        // A fresh instance on each call, so changing it affects no other record.
        return new CacheItem();
    }
}
