/*
 * Integer codes for the four points at which the caller's action can run, from before the ad shows
 * to its dismissal or failure.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * When InterstitialHelperBase runs the caller's action, as returned by its getState().
 */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISS = 2;
    static final int RUN_ON_DISMISS_OR_FAIL = 3;
}
