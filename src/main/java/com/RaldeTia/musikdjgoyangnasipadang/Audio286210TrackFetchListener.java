/*
 * Forwards a download result, with the captured item, to the screen's showTrackInfoDialog.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class Audio286210TrackFetchListener implements PlaylistCallbacks.DownloadListener {

final Audio286210 outer;
final AudioItem item;

Audio286210TrackFetchListener(final Audio286210 outer, final AudioItem audioItem) {
	super();
	this.outer = outer;
	this.item = audioItem;
}

@Override
public final void onResult(TrackMetadata result) {
	outer.showTrackInfoDialog(item, result);
}

@Override
public final void onError(String html, int error) {
	// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
	// ignored.
	switch (error) {
	case -3:
	// This block has no break and falls into default, which only breaks, so the outcome is the
	// same as breaking here.
	case -1: {
		outer.lastBadHtml = html;
}
	default:
		break;
	}	
}

}
