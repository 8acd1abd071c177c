/*
 * Turns a finished tag lookup for one item into the track-info dialog. Artist, album and year come
 * from the lookup when present, title and description from the item. Shoutcast is always blank.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286213TrackInfoReceiver
    implements TrackInfoCallback
{
    final Audio286213 outer;
    final AudioItem item;

    Audio286213TrackInfoReceiver(Audio286213 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before the info fields are filled. showingTrackInfo is set before
        // dialog 2 opens, so the dialog shows these values.
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        // The title is taken from the item whatever the lookup returned.
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blank rather than left from the previous
        // track.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // The layout refreshes after updateTrackInfoViews, so it measures the new text.
        outer.refreshTrackInfoLayout();
        outer.showDialog(2);
    }
}
