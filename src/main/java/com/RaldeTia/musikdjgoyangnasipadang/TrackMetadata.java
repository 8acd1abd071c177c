/*
 * Holds a stream server's listener counts, bitrate and current song title; one shared empty
 * instance stands for no data.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Figures of a live stream's server, read from its status page (7.html).
 */
class TrackMetadata {
    /**
     * Shared by every caller of empty(), so its fields must never be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as an empty text rather than null, so callers can use the title directly.
     */
    String songTitle = "";

    // Callers compare with == to tell "no metadata" from a real result.
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
