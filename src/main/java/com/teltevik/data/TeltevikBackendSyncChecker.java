/*
 * Runs an endless background loop that writes the current time into the shared preferences every
 * configured interval, so each write fires the change listeners registered on those preferences in
 * this process. forceInit creates the single instance and its thread and interrupts any earlier
 * thread. makeSureRunning starts a fresh thread for that same instance when the old one has died,
 * so forceInit must have been called first.
 */
package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.utils.TeltevikServiceUtils;

class TeltevikBackendSyncChecker extends NonThrowingRunnable {

	private static final String TAG = "TeltevikBackendSyncChecker";

	private static TeltevikBackendSyncChecker sInstance;
	private static final String THREAD_NAME = TAG;

	private Context mContext;
	private Thread mThread;

	/**
	 * Starts the backend sync thread, interrupting a previously started one.
	 */
	public static void forceInit(Context applicationContext) {
		// Only logged; initialization still goes ahead and replaces the earlier instance.
		if (sInstance != null){
			Log.e(true, TAG, "Calling init of Backend Sync Checker more than once");
		}

		TeltevikBackendSyncChecker runnable = new TeltevikBackendSyncChecker(applicationContext);
		Thread th = new Thread(runnable);

		th.setName(THREAD_NAME);
		// The runnable keeps its thread so later calls can interrupt it or check whether it is
		// alive.
		runnable.setThread(th);

		if (null != sInstance){
			Log.i(TAG, "There is already a backend sync thread running, so interrupting it");
			// Interrupting makes the old thread's sleep throw, which ends its loop.
			sInstance.getThread().interrupt();
		}

		Log.i(TAG, "Starting the backend sync thread..");
		th.start();
		sInstance = runnable;
	}

	private Thread getThread(){
		return mThread;
	}

	private void setThread(Thread th){
		mThread = th;
	}

	public TeltevikBackendSyncChecker(Context context) {
		super(TAG, "run", "");
		mContext = context;
	}

	@Override
	public void innerRun() {

		while (true){

			SharedPreferences sp = mContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
			SharedPreferences.Editor edit = sp.edit();
			Log.i(TAG, "Backend sync putting value in shared perfs to trigger listener from this process..");
			// The timestamp differs on each cycle, so the value really changes and the change
			// listeners fire; commit writes synchronously.
			edit.putLong(TeltevikServiceUtils.KEY_BACKEND_SYNC, System.currentTimeMillis());
			edit.commit();

			// The interval is read on each cycle, so a changed config takes effect on the next
			// sleep.
			try {Thread.sleep(TeltevikPrivateConfig.getInstance().intervalBetweenBackendSyncMillis);}
			catch (InterruptedException e) {
				//We were interrupted - time to quit
				Log.w(true, TAG, "Thread interrupted while waiting for next backend sync cycle", e);
				// An interrupt that arrives during the write leaves the flag set, so this sleep
				// throws at once and the loop still ends.
				return;
			}

		}
	}

	static void makeSureRunning(){
		Log.d(TAG, "Checking if the backend sync thread is running");
		Thread th = sInstance.getThread();
		if (!th.isAlive()){
			Log.w(true, TAG, "Backend Sync thread was not running. Restarting it..");
			// Reuses the same runnable on a new thread, because a finished thread can't be started
			// again.
			th = new Thread(sInstance);
			th.setName(THREAD_NAME);
			sInstance.setThread(th);
			th.start();
		}
	}

}
