package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. Only its PlaybackState here, for Playlist; the player itself comes with issue 4.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
