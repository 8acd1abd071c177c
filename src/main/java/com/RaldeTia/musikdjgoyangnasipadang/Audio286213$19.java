package com.RaldeTia.musikdjgoyangnasipadang;

import android.widget.Toast;

final class Audio286213$19
    implements Runnable
{
    final Audio286213 outer;

    Audio286213$19(Audio286213 this$0)
    {
        outer = this$0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
