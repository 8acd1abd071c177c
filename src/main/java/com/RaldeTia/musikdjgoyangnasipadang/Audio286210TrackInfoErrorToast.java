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
		// Dialog 3 is removed rather than dismissed before the failure is reported.
		outer.removeDialog(3);
	    // A duration of 1 equals Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();		
	}	

}
