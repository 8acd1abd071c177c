/*
 * Runnable that opens dialog 2 from the item's title and description alone. Before that it removes
 * dialog 3 and blanks artist, album, year and shoutcast.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286213TrackInfoFallback
    implements Runnable
{
    final Audio286213 outer;
    final AudioItem item;

    Audio286213TrackInfoFallback(Audio286213 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        // The layout refreshes before the new values are set; updateTrackInfoViews pushes them
        // afterwards.
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
