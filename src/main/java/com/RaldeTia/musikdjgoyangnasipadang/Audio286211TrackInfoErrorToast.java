/*
 * Failure runnable: it drops dialog 3 and shows a long toast saying the track info could not be
 * had.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class   Audio286211TrackInfoErrorToast 
implements Runnable
{
	final Audio286211 owner;

	
	 Audio286211TrackInfoErrorToast(Audio286211 activity)
	{
		super();
		owner = activity;
	}

	public final void run() {
		// Closes dialog 3 first.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
