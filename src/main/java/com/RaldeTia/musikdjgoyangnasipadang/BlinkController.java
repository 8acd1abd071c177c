/*
 * Repeats a caller's tick on the main looper. The loop Runnable runs the tick and posts itself
 * again 500 ms later, so the first tick comes right after start and the rest follow until stop
 * removes the pending post.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Screens call start() on every Paused broadcast; one loop at a time keeps the pace.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
