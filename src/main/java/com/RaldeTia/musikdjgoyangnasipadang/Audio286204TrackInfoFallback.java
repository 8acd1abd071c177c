/*
 * Runnable for an item whose tags could not be had. It removes dialog 3, then resets and relays
 * out the owner's fields. It fills them from the item alone and opens dialog 2.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Shows the track-info dialog using only the item's own title and description; every other field
 * is blanked.
 */
final class Audio286204TrackInfoFallback implements Runnable {
    final Audio286204             owner;
    final AudioItem                audioItem;

    Audio286204TrackInfoFallback(Audio286204 screen, AudioItem item)
    {
        owner = screen;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.refreshTrackInfoLayout();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog, so it already reads true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
