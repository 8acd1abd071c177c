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
 * removeDialog(3) discards that dialog rather than just hiding it. A null info clears artist,
 * album and year so values from an earlier track never show, and the shoutcast field is always
 * cleared.
 */
@Override
public final void onTrackInfo(TrackInfo info) {
	outer.removeDialog(3);
	outer.clearTrackInfoFields();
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
	outer.showDialog(2);
}


}
