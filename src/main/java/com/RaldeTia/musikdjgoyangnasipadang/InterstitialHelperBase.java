/*
 * Base for interstitial ad helpers: subclasses report a state and show, load and check ads, and
 * showAd decides when the caller's Runnable runs. Depending on getState(), the action runs before
 * showing, after a successful show, or later from onAdDismissed or onAdFailed. If tryShow fails,
 * it runs at once. Each path ends in AdManager.onInterstitialHandled(). A static receiver listens
 * for playback-state broadcasts and, when asked to, records the paused item in the shared static
 * currentItem.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean interstitialShown = false;
    static Context appContext;
    static AudioItem currentItem;
    boolean adEnabled = true;
    /**
     * Set outside this class; the receiver clears it after capturing one item, so only the first
     * Paused broadcast after it is set updates currentItem.
     */
    static boolean awaitingPausedItem = false;
    private static AudioServiceReceiver receiver;
    private Runnable pendingAction;

    /**
     * Only one receiver exists for the process; repeat calls do nothing until unregisterReceiver
     * resets the field.
     */
    static void registerReceiver(Context ctx) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();

            ctx.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context ctx) {
        if (receiver != null) {
            try {
                // An IllegalArgumentException means this receiver was not registered with this
                // context; the field is still nulled so a later register can succeed.
                ctx.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // swallow
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract void loadAd();

    protected abstract boolean isAdLoaded();

    protected void onAdClosed(){

    };

    /**
     * Nulling after running means each stored action runs at most once, even when several branches
     * below reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * The action is stored before the state checks so the dismiss and fail callbacks can run it
     * after this method returns.
     */
    public final boolean showAd(Activity activity, Runnable action) {
        this.pendingAction = action;

        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean result = tryShow(activity);

        if (result && getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        } else if (!result) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return result;
    }

    /**
     * Only RUN_ON_DISMISS_OR_FAIL runs the action here; AdManager is told in every state.
     */
    protected final void onAdFailed() {
        if (getState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onAdDismissed() {
        // Both dismiss states run the action here, so an ad that shows and closes still triggers
        // the caller's work.
        if (getState() == AdState.RUN_ON_DISMISS || getState() == AdState.RUN_ON_DISMISS_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Paused:
                        if (awaitingPausedItem) {
                            currentItem = intent.getParcelableExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
