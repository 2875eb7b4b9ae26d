/*
 * Repeats an action on the main thread every half second, from start until stop, by reposting a
 * single Runnable after each run. The running flag stops start from posting a second chain. stop
 * clears the flag and removes the pending post, so a later start begins a fresh chain.
 */
package com.selvario.kou.samo_zaein;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second while started, such as showing and hiding
 * the time label in turn while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Each tick schedules the next one, so the chain keeps running until stop removes
                // the pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * The first run comes one interval from now. Starting a started timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
