/*
 * Passes a metadata result for one track to Audio286208.showTrackInfo. On error codes -1 and -3 it
 * stores the error text in lastBadHtml and shows nothing; other error codes are ignored.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class TrackResultListener implements PlaylistCallbacks.DownloadListener {
    final Audio286208 owner;
    final AudioItem item;
    
    TrackResultListener(Audio286208 activity, AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void onResult(TrackMetadata data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = error;
                break;
        }
    }
}
