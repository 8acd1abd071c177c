/*
 * Gives the screens their ad hooks: attach, refresh and onInterstitialHandled all return at once
 * without reading their arguments, so calling them in any order or repeatedly has no effect.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service: there is no ad network, so no ad is loaded or shown and the
 * content ad container stays empty.
 */
final class AdManager {
    static void attach(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }

    // InterstitialHelperBase may report one ad more than once; with nothing to track, that is harmless.
    static void onInterstitialHandled() {
    }
}
