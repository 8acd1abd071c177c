/*
 * Runnable for when no tags are available: it shows dialog 2 with the item's own title and
 * description.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

final class  Audio286211TrackInfoFallback
implements Runnable
{
	final AudioItem item;
	final Audio286211 owner;

	Audio286211TrackInfoFallback(Audio286211 activity, AudioItem audioItem)
	{
	super();
	owner = activity;
	this.item = audioItem;
	}


	/**
	 * Shows only the item's title and description. The other fields are blanked so values from an
	 * earlier track never remain.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoFields();
		// The layout is refreshed before the fields are set; updateTrackInfoViews later pushes the
		// new values.
		owner.refreshTrackInfoLayout();
		owner.trackInfoTitle = this.item.title;

owner.trackInfoArtist = "";
	owner.trackInfoAlbum	= "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
