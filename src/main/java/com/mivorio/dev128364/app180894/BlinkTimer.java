/*
 * Calls a task on the main thread every 500 ms: tick runs the task and then posts itself again, so
 * the loop goes on until stop() removes it.
 */
package com.mivorio.dev128364.app180894;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task makes the real period 500 ms plus the task's own run
                // time.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    /** Starting a running timer keeps one schedule. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
