/*
 * Repeats a task on the main thread by having the loop Runnable re-post itself through a Handler.
 */
package id.pritafen.lagubetawioffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start() until stop().
 */
public class PeriodicBlinker {
    private static final long PERIOD_MS = 500L;

    /**
     * Bound to the main looper, so the tick runs on the UI thread even when start() is called from
     * another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Re-posts after the tick, so the period counts from the end of one tick to the start
            // of the next.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public PeriodicBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two loops at once; the first
        // tick runs at once, not after a period.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
