/*
 * Uploads stored analytics and airbreak payloads, then deletes the rows that were sent and records
 * request time and success or failure counts in the shared statistics. Each flush asks the
 * database thread for pending data, builds a request body in the read callback, and hands it to
 * performRequest, which runs the network call on this thread's handler. Only after a successful
 * request is the id range from that same read removed, and only then does the caller's
 * FlushCallback hear the result. An analytics flush handles one chunk per call, while an airbreak
 * flush repeats itself after each successful removal until no payload is left.
 */
package com.teltevik.analytics.flush;

import com.teltevik.Log;
import com.teltevik.analytics.TeltevikAnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.request.IRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.analytics.utils.LooperThreadWithHandler;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.List;

//Sends stored payloads to the server on its own looper thread
//It removes payloads that were successfully sent to the server
public class FlushThread extends LooperThreadWithHandler {
    private static final String TAG = "FlushThread";

    /**
     * Reads and removals come back through callbacks, and the minId and maxId reported by a read
     * are passed back unchanged so that exactly the rows just sent get deleted.
     */
    private PayloadDatabaseThread databaseLayer;
    private IRequester requester;
    private BatchFactory batchFactory;

    public FlushThread(IRequester requester, BatchFactory batchFactory, PayloadDatabaseThread databaseLayer) {
        super(TAG);
        this.requester = requester;
        this.batchFactory = batchFactory;
        this.databaseLayer = databaseLayer;
    }

    /**
     * Sends at most one chunk per call, so a caller that wants the store drained has to call again
     * after a true result. For example, five payloads with ids 5 to 9 that are sent and then
     * removed with a count of 5 give five updateSuccessful calls and a true callback.
     */
    public void flushTeltevikEvents(final FlushCallback callback) {
        this.databaseLayer.nextPayload(new IPayloadDatabaseLayer.PayloadCallback() {
            @Override
            public void onPayload(final long minId,final long maxId, List<BasePayload> payloads) {
                // An empty chunk means nothing is pending, which is reported as success without
                // sending anything.
                if (payloads.size() > 0) {

                    // measure the time from building the batch until the request completes
                    final long start = System.currentTimeMillis();

                    // The batch's toString output is the exact body that gets sent.
                    Batch batch = batchFactory.create(payloads);
                    performRequest(batch.toString(), false, new RequestCallback() {
                        @Override
                        public void onRequestCompleted(boolean requestSucceeded) {
                            // A failed request leaves the rows in the database, so the next flush
                            // picks them up again, and no statistics are recorded for this
                            // attempt.
                            if (requestSucceeded == false) {
                                if (callback != null) {
                                    callback.onFlushCompleted(false);
                                }
                            } else {
                                // calculate the time and add it to the statistics
                                final long time = System.currentTimeMillis() - start;
                                TeltevikAnalyticsReporter.getStatistics().updateRequestTime(time);

                                // Rows are deleted only after the server accepted them, so the
                                // data is never dropped before it was sent.
                                databaseLayer.removePayloads(minId, maxId, new IPayloadDatabaseLayer.RemoveCallback() {
                                    @Override
                                    public void onRemoved(int removedCount) {
                                        AnalyticsStatistics statistics = TeltevikAnalyticsReporter.getStatistics();
                                        // The store reports -1 for a failed delete and 0 for
                                        // nothing matching minId..maxId. Both count as a failed
                                        // flush of every payload sent, even though the request
                                        // succeeded.
                                        if (removedCount == -1) {
                                            // Counts one failure per payload in the batch. A batch
                                            // of 5 gives five updateFailed(1) calls.
                                            for (int i = 0; i< payloads.size(); i++)
                                                statistics.updateFailed(1);
                                            Log.eToGaOnly(true, TAG, "Failed to remove payload from the database. MinId-MaxId" +
                                                minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                        } else if (removedCount == 0) {
                                            for (int i = 0; i< payloads.size(); i++)
                                                statistics.updateFailed(1);
                                            Log.eToGaOnly(true, TAG, "Didn't end up removing anything from the database. MinId-MaxId" +
                                                minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                        } else {
                                            // Success is counted from removedCount rather than
                                            // from the batch size. If 3 of 5 rows were removed,
                                            // three successes are recorded and the callback still
                                            // reports true.
                                            for (int i = 0; i< removedCount; i++)
                                                statistics.updateSuccessful(1);
                                            if (callback != null) {
                                                callback.onFlushCompleted(true);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onFlushCompleted(true);
                    }
                }
            }
        });
    }

    /**
     * Each airbreak payload arrives as one ready string and is sent without a batch. The callback
     * fires once for the whole chain: true only when a read finds no payload left, and false as
     * soon as a send or a removal fails. Payloads removed in earlier rounds stay removed.
     */
    public void flushAirbreakEvents(final FlushCallback callback) {
        this.databaseLayer.nextAirbreakPayload(new IPayloadDatabaseLayer.AirbreakPayloadCallback() {
            @Override
            public void onPayload(final long minId,final long maxId, String payload) {
                // A null payload marks the end of the chain and counts as success.
                if (payload != null) {

                    // measure the time from starting the request until it completes
                    final long start = System.currentTimeMillis();
                    performRequest(payload, true, new RequestCallback() {
                        @Override
                        public void onRequestCompleted(boolean requestSucceeded) {
                            if (requestSucceeded == false) {
                                if (callback != null) {
                                    callback.onFlushCompleted(false);
                                }
                            } else {
                                // calculate the time and add it to the statistics
                                final long time = System.currentTimeMillis() - start;
                                TeltevikAnalyticsReporter.getStatistics().updateRequestTime(time);

                                databaseLayer.removeAirbreakPayloads(minId, maxId, new IPayloadDatabaseLayer.RemoveCallback() {
                                    @Override
                                    public void onRemoved(int removedCount) {
                                        AnalyticsStatistics statistics = TeltevikAnalyticsReporter.getStatistics();
                                        // One payload was sent, so a failed delete counts one.
                                        if (removedCount == -1) {
                                            statistics.updateFailed(1);
                                            Log.eToGaOnly(true, TAG, "Failed to remove payload from the airbreak database. MinId-MaxId" +
                                                minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                        } else if (removedCount == 0) {
                                            statistics.updateFailed(1);
                                            Log.eToGaOnly(true, TAG, "Didn't end up removing anything from the airbreak database. MinId-MaxId" +
                                                minId + "-" + maxId, null);
                                            if (callback != null) {
                                                callback.onFlushCompleted(false);
                                            }
                                        } else {
                                            for (int i = 0; i< removedCount; i++)
                                                statistics.updateSuccessful(1);
                                            // Starts the next round with the same callback, so the
                                            // caller hears the outcome only once, when the chain
                                            // ends.
                                            flushAirbreakEvents(callback);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    if (callback != null) {
                        callback.onFlushCompleted(true);
                    }
                }
            }
        });
    }

    /**
     * Posts the work to this looper thread's handler, so the network call runs here no matter
     * which thread delivered the database callback.
     */
    private void performRequest(final String body, final boolean airbreak, final RequestCallback callback) {
        handler().post(new NonThrowingRunnable(TAG, "report result of request", "Airbreak: " + airbreak, true) {
            @Override
            public void innerRun() {
                // Starts as false so that any exception or skipped branch is reported to the
                // callback as a failure.
                boolean requestSucceeded = false;
                try {
                    // The configuration is read on each request, so a change to the S3 flag or the
                    // URLs applies to the next flush.
                    final boolean isS3Enabled = TeltevikPrivateConfig.getInstance().sendAnalyticsToS3;
                    // Only analytics batches can go to S3. Airbreak payloads always go to
                    // airbreakEndpoint, and analytics batches go to baseAnalyticsUrl when S3 is
                    // off.
                    if (airbreak == false && isS3Enabled == true) {
                        try {
                            final String url = TeltevikPrivateConfig.getInstance().analyticsS3Address;
                            requestSucceeded = requester.sendAmazonS3(body, url);
                        } catch (Throwable t) {
                            Log.eToGaOnly(true, TAG, "Caught Exception in perform S3 request on the flush thread", t);
                        }
                    } else {
                        try {
                            final String url = airbreak ?
                                    TeltevikPrivateConfig.getInstance().airbreakEndpoint :
                                    TeltevikPrivateConfig.getInstance().baseAnalyticsUrl;
                            requestSucceeded = requester.send(body, url, airbreak);
                        } catch (Throwable t) {
                            Log.eToGaOnly(true, TAG, "Caught Exception in perform request on the flush thread. Airbreak: " + airbreak, t);
                        }
                    }

                    // The logging has its own try block, so an error while logging cannot escape
                    // the runnable before the finally block runs.
                    try {
                        if (requestSucceeded) {
                            Log.v(TAG, "Successfully sent a batch to the server. Airbreak: " + airbreak + ". S3: " + isS3Enabled);
                        } else {
                            Log.w(false, TAG, "Could not send batch to the server. Airbreak: " + airbreak + ". S3: " + isS3Enabled);
                        }
                    } catch (Throwable t) {
                        Log.eToGaOnly(true, TAG, "Caught Exception while reporting results of request. Airbreak: " + airbreak + ". S3: " + isS3Enabled, t);
                    }
                } finally {
                    // Because this runs in the finally block, the callback gets a result once per
                    // request even if reading the configuration throws, so a flush chain always
                    // reaches its FlushCallback.
                    try {
                        if (callback != null) {
                            callback.onRequestCompleted(requestSucceeded);
                        }
                    } catch (Throwable t) {
                        Log.eToGaOnly(true, TAG, "Caught Exception while calling the request completed callback following call. Airbreak: " + airbreak, t);
                    }
                }
            }
        });
    }

    /**
     * Reports false if the send or the removal failed, and true if there was nothing to send or
     * the removal deleted at least one row.
     */
    public interface FlushCallback {
        public void onFlushCompleted(boolean success);
    }

    /**
     * Supplied by the owner so that the batch format is decided outside this class.
     */
    public interface BatchFactory {
        public Batch create(List<BasePayload> payloads);
    }

    public interface RequestCallback {
        /**
         * Receives false both for a rejected request and for any exception thrown while sending.
         */
        public void onRequestCompleted(boolean success);
    }
}
