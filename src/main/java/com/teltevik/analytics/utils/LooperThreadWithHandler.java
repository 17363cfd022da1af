package com.teltevik.analytics.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A HandlerThread whose handler() blocks the caller until the looper is ready, then returns a
 * Handler bound to this thread.
 */
public class LooperThreadWithHandler extends HandlerThread {
    private static final String TAG = "LooperThreadWithHandler";

    private Handler handler;

    public LooperThreadWithHandler(String name) {
        super(name);
    }

    public LooperThreadWithHandler(String name, int priority) {
        super(name, priority);
    }

    @Override
    public void run() {
        try {
            super.run();
        } catch (Throwable ex) {
            // Any throwable escaping the loop is logged and the whole process is killed.
            com.teltevik.Log.eToGaOnly(true, TAG, "Uncaught error in thread: " + this.getName(), ex);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    protected void onLooperPrepared() {
        synchronized (this) {
            handler = new Handler();
            try {
                notifyAll();
            } catch (Throwable ex) {
                com.teltevik.Log.eToGaOnly(true, TAG, "Caught Exception while notifying all", ex);
            }
        }
    }

    private void waitForReady() {
        // The loop re-checks after every wake, so an interrupt or spurious wakeup just waits
        // again. The check and the wait hold the lock together, so a notify cannot fall between
        // them. Calling this before start() blocks forever.
        synchronized (this) {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    com.teltevik.Log.eToGaOnly(true, TAG, "Failed while waiting for singleton thread ready. ", e);
                }
            }
        }
    }

    public Handler handler() {
        waitForReady();
        return handler;
    }


}
