/*
 * Passes a downloaded result for the captured item to the screen's showTrackInfo, and keeps the
 * error text on the screen for codes -3 and -1.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286213TrackFetchListener
    implements PlaylistCallbacks.DownloadListener
{
    final Audio286213 outer;
    final AudioItem item;

    Audio286213TrackFetchListener(Audio286213 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackResult)
    {
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String error, int errno)
    {
        switch(errno)
        {
        // Only errno -3 and -1 are recorded in lastBadHtml; every other code is dropped without
        // effect.
        case -3:
        case -1:
            outer.lastBadHtml = error;
            break;

        default:
            // Returning here ends onError just as break would, since nothing follows the switch.
            return;
        }
    }
}
