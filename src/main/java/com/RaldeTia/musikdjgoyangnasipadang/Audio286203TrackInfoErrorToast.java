/*
 * Runnable the screen runs for a failed track lookup: it removes dialog 3 from the managed dialogs
 * and shows the localized error as a long toast.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio286203TrackInfoErrorToast implements Runnable {
    final Audio286203             owner;

    Audio286203TrackInfoErrorToast(Audio286203 screen)
    {
        owner = screen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
