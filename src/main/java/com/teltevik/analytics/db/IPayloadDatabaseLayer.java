/*
 * Callback interfaces for a payload store, covering removal count, enqueue outcome with row count,
 * and batches read either as payload lists or as one string, each batch with its id range.
 */
package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import java.util.List;

public interface IPayloadDatabaseLayer {

    public static interface RemoveCallback {

        public void onRemoved(int removedCount);

    }

    public static interface EnqueueCallback {

        public void onEnqueue(boolean isEnqueued, long rowCount);

    }

    public static interface PayloadCallback {

        public void onPayload(long minId, long maxId, List<BasePayload> payloads);

    }

    public static interface AirbreakPayloadCallback {

        public void onPayload(long minId, long maxId, String payload);

    }
}
