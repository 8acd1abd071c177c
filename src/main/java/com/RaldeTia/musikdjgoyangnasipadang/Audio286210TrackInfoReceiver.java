/*
 * Fills the screen's track info fields from a lookup result for its captured item and replaces the
 * progress dialog with the track info dialog.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286210TrackInfoReceiver implements TrackInfoCallback {
final Audio286210 outer;
final AudioItem item;

Audio286210TrackInfoReceiver(final Audio286210 outer, final AudioItem audioItem) {
	super();
	this.outer = outer;
	this.item = audioItem;
}

/**
 * The progress dialog is removed rather than just hidden. A null info clears artist,
 * album and year so values from an earlier track never show, and the shoutcast field is always
 * cleared.
 */
@Override
public final void onTrackInfo(TrackInfo info) {
	outer.removeDialog(Audio286210.TRACK_INFO_PROGRESS_DIALOG);
	outer.clearTrackInfoFields();
	// Title, and later description, come from the playlist item rather than the lookup, so both
	// show even when info is null.
	outer.trackInfoTitle = item.title;
	if (info != null) {
		outer.trackInfoArtist = info.artist;
		outer.trackInfoAlbum = info.album;
		outer.trackInfoYear = info.year;
	} else {
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	}

	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.updateTrackInfoViews();
	outer.showingTrackInfo = true;
	outer.refreshTrackInfoLayout();
	outer.showDialog(Audio286210.TRACK_INFO_DIALOG);
}


}
