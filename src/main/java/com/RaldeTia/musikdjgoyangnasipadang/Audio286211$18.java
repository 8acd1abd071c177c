package com.RaldeTia.musikdjgoyangnasipadang;

final class  Audio286211$18
implements Runnable
{
	final AudioItem item;
	final Audio286211 this$0;

	Audio286211$18(Audio286211 activity, AudioItem audioItem)
	{
	super();
	this$0 = activity;
	this.item = audioItem;
	}


	/**
	 * Shows only the item's title and description. The other fields are blanked so values from an
	 * earlier track never remain.
	 */
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoFields();
		this$0.refreshTrackInfoLayout();
		this$0.trackInfoTitle = this.item.title;

this$0.trackInfoArtist = "";
	this$0.trackInfoAlbum	= "";
	this$0.trackInfoYear = "";
	this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = this.item.description;
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
	}
}
