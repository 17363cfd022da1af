/*
 * Intents are routed by action either to a database thread that stores payload text or to flush(),
 * which asks a flush thread to send stored rows in batches over two channels, Teltevik and
 * Airbreak. onCreate builds and starts the database thread, the flush thread and a timer, and
 * onDestroy quits them in the reverse order. The timer's runnable counts consecutive ticks on
 * which both tables are empty, and it either flushes or stops the service. flush() is synchronized
 * and keeps a busy flag and a start time for each channel. Because of these, a second flush on a
 * channel is skipped until the first one reports back or the configured timeout passes.
 */
package com.teltevik.analytics.service;

import android.content.Intent;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.flush.FlushThread;
import com.teltevik.analytics.flush.FlushTimer;
import com.teltevik.analytics.info.InfoManager;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.models.Context;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.request.IRequester;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Receives enqueue and flush intents. It stores Teltevik and Airbreak payloads through a database
 * thread and sends them through a flush thread, either on a timer or when enough rows build up. It
 * stops itself after too many idle timer ticks in a row.
 */
public class TeltevikAnalyticsService extends ContinuosIntentService {

    private static final String TAG = "TeltevikAnalyticsService";

    public static final String ACTION_ENQUEUE = "Enqueue";
    public static final String ACTION_ENQUEUE_AIRBREAK = "Enqueue_Airebreak";
    public static final String ACTION_FLUSH = "Flush";

    public static final String SERIALIZED_EVENT_KEY = "event";

    /**
     * Set only after every component is built. onDestroy clears it, and onCreate returns early
     * while it is true.
     */
    private boolean mInitialized;
    private FlushTimer mFlushTimer;
    private NonThrowingRunnable mFlushClock;
    private PayloadDatabase mDatabase;
    private PayloadDatabaseThread mDatabaseLayer;
    private FlushThread mFlushLayer;
    private FlushThread.BatchFactory mBatchFactory;
    private AnalyticsStatistics mStatistics;
    private InfoManager mInfoManager;

    /**
     * Static, so every instance shares it. Each onCreate that gets past the guard replaces it, and
     * each batch the factory creates reads the current value.
     */
    private static Context mGlobalStaticContext;

    /**
     * The flag and start time for each channel are read and written under the service's monitor,
     * both in flush() and in the completion callbacks.
     */
    private boolean mIsFlushingToTeltevikServer;
    private long mFlushingToTeltevikServerStartTime;
    private boolean mIsFlushingAirbreak;
    private long mFlushingToAirbreakStartTime;

    public TeltevikAnalyticsService() {
        super(TAG);
    }

    public TeltevikAnalyticsService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setIntentRedelivery(false);
        try {

            // This runs before the mInitialized check, so the statics are initialized on every
            // onCreate, even one that returns early.
            TeltevikStatics.init(getApplicationContext(), true);

            if (mInitialized) {
                return;
            }

            this.mFlushClock = new NonThrowingRunnable(TAG, "flush runnable", "", true) {

                // The counter lives in the runnable, so it persists across timer ticks and is
                // shared by every tick of this service instance.
                private int mNumberOfEmptyDbFlushes = 0;

                @Override
                public void innerRun() {
                    if (mDatabase.getRowCount() == 0 && mDatabase.getAirbreakRowCount() == 0) {
                        mNumberOfEmptyDbFlushes++;
                    } else {
                        mNumberOfEmptyDbFlushes = 0;
                    }

                    // With a limit of 3, consecutive empty ticks raise the counter to 1, 2, 3 and
                    // then 4. Only the fourth exceeds the limit and stops the service, and that
                    // tick returns without flushing.
                    if (mNumberOfEmptyDbFlushes > TeltevikPrivateConfig.getInstance().emptyAnalyticsFlushIntervalsBeforeKillingService) {
                        com.teltevik.Log.v(TAG, "Stopping Analytics Service due to lack of activity");
                        TeltevikAnalyticsService.this.stopSelf();
                        return;
                    }

                    // A tick only reaches a flush when it found rows. An empty tick below the
                    // limit does nothing, so an idle service makes no requests.
                    if (mNumberOfEmptyDbFlushes == 0) {
                        TeltevikAnalyticsService.this.flush();
                    }
                }
            };

            mBatchFactory = new FlushThread.BatchFactory() {
                @Override
                public Batch create(List<BasePayload> payloads) {
                    Batch batch = new Batch(payloads);
                    // Every batch gets the same static Context, which is built once from
                    // InfoManager in onCreate.
                    batch.setContext(mGlobalStaticContext);
                    return batch;
                }
            };

            mIsFlushingToTeltevikServer = false;
            mIsFlushingAirbreak = false;


            mStatistics = new AnalyticsStatistics();
            mInfoManager = new InfoManager();
            // The Context is built before any thread starts, so the batch factory never runs
            // before it is set.
            mGlobalStaticContext = new Context(mInfoManager.build(this));

            mDatabase = PayloadDatabase.getInstance(this);

            IRequester requester = new BasicRequester(this);
            mDatabaseLayer = new PayloadDatabaseThread(mDatabase);
            // The database thread is started before the FlushThread is constructed, because the
            // flush layer is given the database layer to read rows from.
            mDatabaseLayer.start();
            mFlushLayer = new FlushThread(requester, mBatchFactory, mDatabaseLayer);
            mFlushTimer = new FlushTimer(mFlushClock);

            mInitialized = true;

            mFlushTimer.start();
            mFlushLayer.start();

            // An immediate flush sends rows already stored in the database without waiting for the
            // first timer tick.
            flush();
        } catch (Throwable e) {
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught Exception While creating Analytics service", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The timer quits first so that no new flush is triggered. The flush thread quits
            // before the database thread, and the database is closed last, after both threads that
            // use it have been told to quit.
            mFlushTimer.quit();
            mFlushLayer.quit();
            mDatabaseLayer.quit();
            mDatabase.close();
            mInitialized = false;
        } catch (Throwable ex) {
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught Exception while destroying the Analytics service", ex);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // An intent with no action is dropped silently. An unrecognised action is logged as an
            // error instead.
            if (action == null) {
                return;
            }
            // The comparison ignores case, so "enqueue" matches as well. It compares the whole
            // string, so "Enqueue" never matches "Enqueue_Airebreak".
            if (action.equalsIgnoreCase(ACTION_ENQUEUE)) {
                String jsonText = intent.getStringExtra(SERIALIZED_EVENT_KEY);
                this.enqueue(jsonText);
            } else if (action.equalsIgnoreCase(ACTION_ENQUEUE_AIRBREAK)) {
                String xmlText = intent.getStringExtra(SERIALIZED_EVENT_KEY);
                this.enqueueAirbreak(xmlText);
            } else if (action.equalsIgnoreCase(ACTION_FLUSH)) {
                com.teltevik.Log.i(TAG, "Received request to flush, so flushing..");
                this.flush();
            } else {
                com.teltevik.Log.e(true, TAG, "Unknown Action: " + intent.getAction());
            }
        } catch (Throwable ex) {
            com.teltevik.Log.eToGaOnly(true, TAG, "Caught Exception in onHandleIntent", ex);
        }
    }

    /**
     * The insert time runs from this call to the database thread's callback, so it includes any
     * time the request waits in that thread's queue. With a limit of 20, the insert that brings
     * the count to 20 triggers a flush. Each later insert while the count stays at 20 or more
     * calls flush again, and the busy flag absorbs those calls.
     */
    private void enqueue(String jsonText) {
        mStatistics.updateInsertAttempts(1d);
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueue(jsonText, new IPayloadDatabaseLayer.EnqueueCallback() {
            @Override
            public void onEnqueue(boolean success, long rowCount) {
                long elapsed = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(elapsed);
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    flush();
                }
            }
        });
    }

    /**
     * This follows the same scheme as enqueue, writes through the Airbreak path and checks the row
     * count it reports against the same configured limit.
     */
    private void enqueueAirbreak(String xmlText) {
        mStatistics.updateInsertAttempts(1d);
        final long start = System.currentTimeMillis();
        mDatabaseLayer.enqueueAirbreak(xmlText, new IPayloadDatabaseLayer.EnqueueCallback() {
            @Override
            public void onEnqueue(boolean success, long rowCount) {
                long elapsed = System.currentTimeMillis() - start;
                mStatistics.updateInsertTime(elapsed);
                if (rowCount >= TeltevikPrivateConfig.getInstance().analyticsMaxEventsBeforeFlush) {
                    flush();
                }
            }
        });
    }

    /**
     * Completion callbacks lock this same monitor before clearing a channel's flag, so the busy
     * check and the flag update never interleave.
     */
    private synchronized void flush() {

        // When this returns false, neither channel flushes and no flag or start time changes.
        if (!TeltevikServiceUtils.performFlush(this)) {
            return;
        }

        // To teltevik server
        if (mIsFlushingToTeltevikServer &&
                (System.currentTimeMillis() - mFlushingToTeltevikServerStartTime <
                        TeltevikPrivateConfig.getInstance().flushTimeout)) {
            // The skip applies only while the flag is set and the flush started less than
            // flushTimeout ms ago. With a timeout of 60000, a flush that started 10 s ago skips
            // this call, while one that started 70 s ago falls through and is replaced.
            com.teltevik.Log.v(TAG, "Not flushing to Teltevik server since a previous flush is already running");
        } else {
            if (mIsFlushingToTeltevikServer) {
                com.teltevik.Log.w(true, TAG,
                        "Previous flush took too long, so starting a new one: " +
                                (System.currentTimeMillis() - mFlushingToTeltevikServerStartTime));
            }
            // The flag and start time are set under the lock before the request is handed off, so
            // a concurrent caller sees the channel busy at once.
            mIsFlushingToTeltevikServer = true;
            mFlushingToTeltevikServerStartTime = System.currentTimeMillis();
            mStatistics.updateFlushAttempts(1d);
            // start is read after the stored start time, so while this flush is still current the
            // stored time is at most start and the check in the callback clears the flag.
            final long start = System.currentTimeMillis();
            final CountDownLatch latch = new CountDownLatch(1);
            mFlushLayer.flushTeltevikEvents(new FlushThread.FlushCallback() {
                @Override
                public void onFlushCompleted(boolean success) {
                    // Clearing the flag lets the next call start a flush at once instead of
                    // waiting out the timeout. A flush that timed out and was replaced leaves the
                    // flag of the one that replaced it.
                    synchronized (TeltevikAnalyticsService.this) {
                        if (mFlushingToTeltevikServerStartTime <= start) {
                            mIsFlushingToTeltevikServer = false;
                        }
                    }
                    latch.countDown();
                    if (success) {
                        long lastSuccessFlush = System.currentTimeMillis();
                        // Only the Teltevik channel records its last successful flush time, and a
                        // failure leaves that time unchanged.
                        TeltevikServiceUtils.setLastSuccessAnalyticsFlush(TeltevikAnalyticsService.this, lastSuccessFlush);
                        // The time is recorded only on success, so failed flushes add to attempts
                        // but not to flush time.
                        long elapsed = lastSuccessFlush - start;
                        mStatistics.updateFlushTime(elapsed);
                    }
                }
            });
        }

        // To Airbreak
        if (mIsFlushingAirbreak &&
                (System.currentTimeMillis() - mFlushingToAirbreakStartTime <
                        TeltevikPrivateConfig.getInstance().flushTimeout)) {
            com.teltevik.Log.v(TAG, "Not flushing to Airbreak since a previous flush is already running");
        } else {
            if (mIsFlushingAirbreak) {
                com.teltevik.Log.w(true, TAG,
                        "Previous flush to airbreak took too long, so starting a new one: " +
                                (System.currentTimeMillis() - mFlushingToAirbreakStartTime));
            }
            // The Airbreak channel has its own flag and start time, so a busy Teltevik flush never
            // blocks an Airbreak flush, and the reverse also holds.
            mIsFlushingAirbreak = true;
            mFlushingToAirbreakStartTime = System.currentTimeMillis();
            // Both channels add to the same attempt and time counters, so one flush() call with
            // both channels idle adds two attempts.
            mStatistics.updateFlushAttempts(1d);
            final long start = System.currentTimeMillis();
            final CountDownLatch latch = new CountDownLatch(1);
            mFlushLayer.flushAirbreakEvents(new FlushThread.FlushCallback() {
                @Override
                public void onFlushCompleted(boolean success) {
                    synchronized (TeltevikAnalyticsService.this) {
                        if (mFlushingToAirbreakStartTime <= start) {
                            mIsFlushingAirbreak = false;
                        }
                    }
                    latch.countDown();
                    if (success) {
                        long elapsed = System.currentTimeMillis() - start;
                        mStatistics.updateFlushTime(elapsed);
                    }
                }
            });
        }
    }
}
