/*
 * Runnable that opens the track info dialog from the item alone when no tags are available, after
 * removing the progress dialog.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286210TrackInfoFallback implements Runnable {

final Audio286210 outer;
final AudioItem item;

Audio286210TrackInfoFallback(final Audio286210 outer, final AudioItem audioItem) {
        super();
        this.outer = outer;
        this.item = audioItem;
}

/**
 * Fallback that shows only the title and description. Every other field is blanked so nothing from
 * an earlier track remains when the track info dialog is shown.
 */
@Override
public final void run() {
        outer.removeDialog(Audio286210.TRACK_INFO_PROGRESS_DIALOG);
        outer.clearTrackInfoFields();
        // The layout is refreshed before the fields get their new values; updateTrackInfoViews
        // later pushes those values to the views.
        outer.refreshTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Set before showDialog, so the flag already reads true when the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio286210.TRACK_INFO_DIALOG);
}

}
