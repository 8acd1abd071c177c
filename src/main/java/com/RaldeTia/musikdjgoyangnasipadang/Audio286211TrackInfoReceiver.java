/*
 * Receives a lookup result for one item, fills the screen's track-info fields and swaps dialog 3
 * for dialog 2.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

// Kelas (Audio286211.java)
final class   Audio286211TrackInfoReceiver 
implements TrackInfoCallback 
{
	final AudioItem item;
	final Audio286211 owner;

	
	 Audio286211TrackInfoReceiver(Audio286211 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is closed before dialog 2 shows the details.
	owner.removeDialog(3);
	owner.clearTrackInfoFields();

	// The title always comes from the item, never from the lookup.
	owner.trackInfoTitle = this.item.title;

	// Null track info blanks artist, album and year, so values from an earlier track never remain.
	if (trackInfo != null)
	{
	  owner.trackInfoArtist = trackInfo.artist;
	  owner.trackInfoAlbum = trackInfo.album;
	  owner.trackInfoYear = trackInfo.year;
	}
	else
	{
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
	}

	// Always cleared for this kind of item.
	owner.trackInfoShoutcast = "";
	// The description also comes from the item, whether or not info arrived.
	owner.trackInfoDescription = this.item.description;
	owner.updateTrackInfoViews();
	owner.showingTrackInfo = true;
	// The relayout follows updateTrackInfoViews, so it sees the new text, and dialog 2 opens last.
	owner.refreshTrackInfoLayout();
	owner.showDialog(2);
	}
}
