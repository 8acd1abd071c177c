/*
 * Plain holder of a track's artist, album and year texts.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Tags of a track as the helper callbacks receive them.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
