/*
 * Calls the given tick on the main thread at once and then every 500 ms until stop. The blinker
 * posts itself as the repeating runnable, so run() is the only place that re-posts it.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class Blinker implements Runnable {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking now; a running blinker starts over. */
    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // Re-posting after the tick means each wait starts when the previous tick has finished.
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
