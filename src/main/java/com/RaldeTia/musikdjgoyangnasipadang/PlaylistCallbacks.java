/*
 * Declares the listener that gets a live stream's server figures, or an error code with the
 * server's page.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Holder of the live-stream lookup listener the screens' helper classes implement.
 */
final class PlaylistCallbacks {
    interface DownloadListener {
        void onResult(TrackMetadata result);

        // cause -1 and -3 carry the server's page in html.
        void onError(String html, int cause);
    }
}
