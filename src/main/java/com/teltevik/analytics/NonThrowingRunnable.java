package com.teltevik.analytics;

import com.teltevik.Log;

/**
 * A Runnable whose run() never throws: whatever innerRun throws is logged. A runnable made with
 * doNotReport true logs its failure without reporting it, so a failing error report does not loop.
 */
public abstract class NonThrowingRunnable implements Runnable {
    private final String mTag;
    private final String mName;
    private final String mInfo;
    private final boolean mDoNotReport;

    public NonThrowingRunnable(String tag, String name, String info) {
        this(tag, name, info, false);
    }

    public NonThrowingRunnable(String tag, String name, String info, boolean doNotReport) {
        mTag = tag;
        mName = name;
        mInfo = info;
        mDoNotReport = doNotReport;
    }

    public abstract void innerRun();

    @Override
    public void run() {
        try {
            innerRun();
        } catch (Throwable e) {
            Log.e(!mDoNotReport, mTag, "Caught exception in " + mName + ". Info: " + mInfo, e);
        }
    }
}
