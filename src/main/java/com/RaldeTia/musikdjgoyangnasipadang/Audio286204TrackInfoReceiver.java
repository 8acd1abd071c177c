/*
 * Callback for a finished tag lookup of one item. It removes dialog 3 and writes all six
 * track-info fields on the owner. It pushes them to the views, relays out and opens dialog 2.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Fills the owner's track-info fields from a lookup and swaps dialog 3 for dialog 2.
 */
final class Audio286204TrackInfoReceiver implements TrackInfoCallback {
    final Audio286204             owner;
    final AudioItem                audioItem;

    Audio286204TrackInfoReceiver(Audio286204 screen,
                   AudioItem item)
    {
        owner = screen;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = audioItem.title;
        // Null info blanks artist, album and year so values from an earlier track do not carry
        // over; title and description always come from the AudioItem.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blank for every item this receiver handles, even when the lookup returned
        // info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoLayout();
        // Dialog 2 opens last, once showingTrackInfo, the fields and the layout all reflect this
        // item.
        owner.showDialog(2);
    }
}
