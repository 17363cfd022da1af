/*
 * Posts each PayloadDatabase operation as a runnable to this looper thread's handler. The
 * operations therefore run one at a time, in the order they were posted, off the caller's thread.
 * Each result reaches its callback on this same thread. Every runnable is built with doNotReport
 * true, so a failure is only logged and is not sent on as an error report.
 */
package com.teltevik.analytics.db;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

/**
 * Runs every PayloadDatabase access on its own looper thread and reports the results through the
 * IPayloadDatabaseLayer callbacks, which run on this thread.
 */
public class PayloadDatabaseThread extends LooperThreadWithHandler implements IPayloadDatabaseLayer {
    private static final String TAG = "PayloadDatabaseThread";

    /** The most payloads read into one batch. */
    private static final int MAX_PAYLOADS_PER_BATCH = 50;

    private final PayloadDatabase mDatabase;

    public PayloadDatabaseThread(PayloadDatabase database) {
        super(TAG);
        mDatabase = database;
    }

    /**
     * After the insert, the callback gets the insert's success and the analytics table's row
     * count, which includes the new row when the insert worked.
     */
    public void enqueue(final String json, final EnqueueCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "enqueue", "", true) {
            @Override
            public void innerRun() {
                boolean success = mDatabase.addPayload(json);
                // The callback is optional, and the insert still happens without one.
                if (callback != null) {
                    callback.onEnqueue(success, mDatabase.getRowCount());
                }
            }
        });
    }

    /**
     * Works like enqueue, but against the Airbreak table and its row count.
     */
    public void enqueueAirbreak(final String xml, final EnqueueCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "enqueueAirbreak", "", true) {
            @Override
            public void innerRun() {
                boolean success = mDatabase.addAirbreakPayload(xml);
                if (callback != null) {
                    callback.onEnqueue(success, mDatabase.getAirbreakRowCount());
                }
            }
        });
    }

    /**
     * Reads a batch of at most MAX_PAYLOADS_PER_BATCH of the oldest payloads.
     */
    public void nextPayload(final PayloadCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "nextPayload", "", true) {
            @Override
            public void innerRun() {
                mDatabase.getPayloads(MAX_PAYLOADS_PER_BATCH, callback);
            }
        });
    }

    /**
     * Airbreak notices are read one at a time.
     */
    public void nextAirbreakPayload(final AirbreakPayloadCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "nextAirbreakPayload", "", true) {
            @Override
            public void innerRun() {
                mDatabase.getAirbreakPayload(callback);
            }
        });
    }

    public void removePayloads(final long minId, final long maxId, final RemoveCallback callback) {
        // The range, such as "4-6", is logged as the info if the removal fails.
        handler().post(new NonThrowingRunnable(TAG, "removePayloads", minId + "-" + maxId, true) {
            @Override
            public void innerRun() {
                // The callback gets the number of rows deleted, or -1 if the delete failed.
                int removed = mDatabase.removePayloads(minId, maxId);
                if (callback != null) {
                    callback.onRemoved(removed);
                }
            }
        });
    }

    public void removeAirbreakPayloads(final long minId, final long maxId, final RemoveCallback callback) {
        // Works like removePayloads, but against the Airbreak table.
        handler().post(new NonThrowingRunnable(TAG, "removeAirbreakPayloads", minId + "-" + maxId, true) {
            @Override
            public void innerRun() {
                int removed = mDatabase.removeAirbreakPayloads(minId, maxId);
                if (callback != null) {
                    callback.onRemoved(removed);
                }
            }
        });
    }
}
