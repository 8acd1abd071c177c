package com.RaldeTia.musikdjgoyangnasipadang;

// Kelas (Audio286211.java)
final class   Audio286211$17 
implements TrackInfoCallback 
{
	final AudioItem item;
	final Audio286211 this$0;

	
	 Audio286211$17(Audio286211 activity, AudioItem audioItem)
	{
		super();
		this$0 = activity;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is closed before dialog 2 shows the details.
	this$0.removeDialog(3);
	this$0.clearTrackInfoFields();

	this$0.trackInfoTitle = this.item.title;

	// Null track info blanks artist, album and year, so values from an earlier track never remain.
	if (trackInfo != null)
	{
	  this$0.trackInfoArtist = trackInfo.artist;
	  this$0.trackInfoAlbum = trackInfo.album;
	  this$0.trackInfoYear = trackInfo.year;
	}
	else
	{
	  this$0.trackInfoArtist = "";
	  this$0.trackInfoAlbum = "";
	  this$0.trackInfoYear = "";
	}

	// Always cleared for this kind of item.
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = this.item.description;
	this$0.updateTrackInfoViews();
	this$0.showingTrackInfo = true;
	this$0.refreshTrackInfoLayout();
	this$0.showDialog(2);
	}
}
