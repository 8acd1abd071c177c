package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class   Audio286211$19 
implements Runnable
{
	final Audio286211 this$0;

	
	 Audio286211$19(Audio286211 activity)
	{
		super();
		this$0 = activity;
	}

	public final void run() {
		// Closes dialog 3 first.
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
