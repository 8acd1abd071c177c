package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio286208 owner;
    
    TrackInfoErrorToast(Audio286208 puter) {
        owner = puter;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
