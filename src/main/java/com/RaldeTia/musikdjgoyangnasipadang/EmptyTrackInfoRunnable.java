/*
 * Shows the track-info dialog for an item that has no fetched metadata. It fills in only the
 * item's title and description, blanks artist, album, year and shoutcast, and replaces dialog 3
 * with dialog 2.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio286208 owner;

    final AudioItem item;
    
    EmptyTrackInfoRunnable(Audio286208 activity, AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();

        owner.refreshTrackInfoLayout();

        // Fields are set after the layout refresh and before updateTrackInfoViews, so the views
        // show these values.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
