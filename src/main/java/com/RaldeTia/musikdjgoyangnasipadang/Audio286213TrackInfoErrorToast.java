/*
 * Failure runnable for this screen: it removes dialog 3 and shows a long toast that the track info
 * is unavailable.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class Audio286213TrackInfoErrorToast
    implements Runnable
{
    final Audio286213 outer;

    Audio286213TrackInfoErrorToast(Audio286213 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
