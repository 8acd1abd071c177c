/*
 * Binds one playlist item to its screen for a track download. A result goes with that item to
 * showTrackInfoDialog. An error changes nothing but the stored response text, and only for codes
 * -3 and -1.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Download listener for one AudioItem; results go to the owner's handler.
 */
final class Audio286204TrackFetchListener implements PlaylistCallbacks.DownloadListener {
    final Audio286204             owner;
    final AudioItem                audioItem;

    Audio286204TrackFetchListener(Audio286204 screen,
                   AudioItem item)
    {
        owner = screen;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfoDialog(audioItem, result);
    }

    @Override
    public final void onError(String html, int cause) {
        // Remember the response text for these error codes
        switch (cause) {
            // Other codes are ignored; lastBadHtml keeps only the most recent text.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
