/*
 * Keys every operation on the track's source URI and maps it to a CacheItem holding download
 * state, local file path and play state. State changes made through setState and setPlayerState
 * reach one optional StatusListener.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * The audio cache as AudioCacheService offers it: records of tracks by source URI. Unknown URIs
 * read as empty values (never null); every setter adds the record when it is absent.
 */
interface CacheStore {
    interface StatusListener {
        /**
         * key is the source URI whose state changed.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    // The record exists and its file was downloaded.
    boolean isCached(String fromUri);

    CacheItem.CacheState getState(String fromUri);

    void setIndex(String fromUri, int index);

    void setLocalPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    // Tells the StatusListener.
    void setState(String fromUri, CacheItem.CacheState state);

    // Tells the StatusListener.
    void setPlayerState(String fromUri, int mediaPlayer, CacheItem.CacheState state);

    String getLocalPath(String fromUri);

    /**
     * The reverse of getLocalPath: finds the source URI whose record holds this file path.
     */
    String getUriForPath(String toPath);

    // A file path under getCacheDirPath(), the same for the same URI.
    String buildLocalPath(String fromUri);

    String getCacheDirPath();

    // null removes the listener.
    void setStatusListener(StatusListener statusListener);
}
