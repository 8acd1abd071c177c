/*
 * Runnable for a failed track lookup on this screen: it clears the progress dialog and tells the
 * user with a long toast.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class Audio286210TrackInfoErrorToast implements Runnable {

	final Audio286210 outer;

    Audio286210TrackInfoErrorToast(final Audio286210 outer) {
    	super();
        this.outer = outer;
    }

	@Override
    public final void run() {
		// The progress dialog is removed rather than dismissed before the failure is reported.
		outer.removeDialog(Audio286210.TRACK_INFO_PROGRESS_DIALOG);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}	

}
