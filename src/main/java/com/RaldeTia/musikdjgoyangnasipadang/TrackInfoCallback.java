/*
 * Single-method callback that hands over one track's tags once they are ready.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Receives a track's tags; info is null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
