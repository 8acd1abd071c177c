/*
 * Reports the app's player type, which is STREAM whatever the context.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;

final class PodcastPreferences {
    // The app has one player; the screens keep the value but always send PLAYER_TYPE 0.
    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
