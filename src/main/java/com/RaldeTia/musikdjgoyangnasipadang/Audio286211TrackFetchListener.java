/*
 * Download listener tied to one item and its screen. A result goes to showTrackInfoDialog. Error
 * codes -3 and -1 leave the message in the screen's lastBadHtml.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

// Kelas ini digunakan (Audio286211.java)
final class  Audio286211TrackFetchListener 
implements PlaylistCallbacks.DownloadListener 
{
	final AudioItem item;
	final Audio286211 owner;

	 Audio286211TrackFetchListener(Audio286211 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		// Passes the item captured at construction along with the metadata.
		owner.showTrackInfoDialog(this.item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
	// Only codes -3 and -1 keep the message as lastBadHtml. All other codes are ignored.
	switch (code) {
		case -3:
		case -1:
		// A later failure with either code overwrites the stored message.
		owner.lastBadHtml = message;
		break;
		default:
		break;
	}
	}
}
