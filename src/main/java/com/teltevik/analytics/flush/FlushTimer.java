/*
 * Calls the clock every 30 seconds on its own looper thread: the first tick is posted once the
 * looper is ready, and each tick runs the clock and then reposts itself.
 */
package com.teltevik.analytics.flush;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

/**
 * Runs the clock on its own looper thread once every flush interval, from start() until quit().
 */
public class FlushTimer extends LooperThreadWithHandler {
    private static final String TAG = "FlushTimer";

    private static final long FLUSH_INTERVAL_MILLIS = 30 * 1000;

    private final NonThrowingRunnable mClock;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mClock.run();
            // Posting after the run means each interval counts from when the previous run ends.
            handler().postDelayed(this, FLUSH_INTERVAL_MILLIS);
        }
    };

    public FlushTimer(NonThrowingRunnable clock) {
        super(TAG);
        mClock = clock;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler().postDelayed(mTick, FLUSH_INTERVAL_MILLIS);
    }
}
