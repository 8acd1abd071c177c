/*
 * Tests InterstitialHelperBase in two ways. A stub subclass fixes the ad state and whether showing
 * succeeds, and run logs "show", "action" and a "|" marker into one list, so the action's place
 * relative to the show and the later callback reads as one string. A second test drives the static
 * receiver with STATE_CHANGED broadcasts and checks which paused item it keeps.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Shared log, cleared by each run and written by the stub and the action.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The ad is always ready and loaded and loadAd does nothing, so only getState and tryShow's
     * result vary between runs.
     */
    private final class Helper extends InterstitialHelperBase {
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isReady(Activity activity) {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            events.add("show");
            return shows;
        }

        @Override
        protected void loadAd() {
        }

        @Override
        protected boolean isAdLoaded() {
            return true;
        }
    }

    // Shows an ad in the given mode, then reports dismiss or failure, and lists what happened.
    private String run(int state, boolean shows, boolean dismissed) {
        events.clear();
        final Helper helper = new Helper(state, shows);
        // The stub never reads the activity, so null is passed.
        helper.showAd(null, () -> events.add("action"));
        // Marks where showAd returned; anything logged after it ran from the dismiss or failure
        // callback.
        events.add("|");
        if (dismissed) {
            helper.onAdDismissed();
        } else {
            helper.onAdFailed();
        }
        return String.join(" ", events);
    }

    @Test
    public void showAdRunsTheActionWhenItsAdStateSays() {
        // RUN_BEFORE_SHOW gives "action show |": the action runs before tryShow. RUN_ON_DISMISS
        // followed by a failure gives "show |": the action never runs.
        assertEquals("action show |", run(AdState.RUN_BEFORE_SHOW, true, true));
        assertEquals("show action |", run(AdState.RUN_AFTER_SHOW, true, true));
        assertEquals("show | action", run(AdState.RUN_ON_DISMISS, true, true));
        assertEquals("show |", run(AdState.RUN_ON_DISMISS, true, false));
        assertEquals("show | action", run(AdState.RUN_ON_DISMISS_OR_FAIL, true, false));
        // A failed show runs the action at once, and only once.
        assertEquals("show action |", run(AdState.RUN_ON_DISMISS_OR_FAIL, false, false));
    }

    @Test
    public void storesTheItemOfTheFirstPausedBroadcastItWaitsFor() {
        final Context context = RuntimeEnvironment.getApplication();
        final AudioItem item = new AudioItem();
        item.uri = "song.mp3";
        // The receiver is static. It is unregistered in finally, and currentItem is cleared there
        // too, so neither carries over into other tests.
        InterstitialHelperBase.registerReceiver(context);
        InterstitialHelperBase.awaitingPausedItem = true;
        try {
            // An item is stored only while awaitingPausedItem is true. Storing clears the flag, so
            // the later broadcast with other.mp3 leaves song.mp3 in place.
            context.sendBroadcast(stateChanged("Paused", item));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("song.mp3", InterstitialHelperBase.currentItem.uri);
            assertFalse(InterstitialHelperBase.awaitingPausedItem);

            final AudioItem later = new AudioItem();
            later.uri = "other.mp3";
            context.sendBroadcast(stateChanged("Paused", later));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("song.mp3", InterstitialHelperBase.currentItem.uri);
        } finally {
            InterstitialHelperBase.unregisterReceiver(context);
            InterstitialHelperBase.currentItem = null;
        }
    }

    /**
     * Same shape as AudioService's state broadcast: default category, a state name and the item as
     * an extra.
     */
    private static Intent stateChanged(String state, AudioItem item) {
        return new Intent("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE", state)
                .putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.CURRENT_ITEM", item);
    }
}
