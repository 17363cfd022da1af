package com.teltevik.analytics.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

/**
 * Like IntentService, it handles each start intent in turn on a worker thread, but it does not
 * stop when the queue is empty: it keeps running until stopSelf() is called.
 */
public abstract class ContinuosIntentService extends Service {

    private final String mName;
    private boolean mRedelivery;
    private LooperThreadWithHandler mWorker;

    public ContinuosIntentService(String name) {
        mName = name;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = new LooperThreadWithHandler("ContinuosIntentService[" + mName + "]");
        mWorker.start();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mWorker.handler().post(new NonThrowingRunnable(mName, "onHandleIntent", intent == null ? "" : String.valueOf(intent.getAction())) {
            @Override
            public void innerRun() {
                onHandleIntent(intent);
            }
        });
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mWorker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
