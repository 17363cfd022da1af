// Stand-in for Google Analytics for Android (com.google.analytics.tracking.android.GAServiceManager,
// repackaged under teltevik.): holds the hits that trackers queue and drops them on dispatch(), which
// also happens by itself on the next hit once the dispatch period has passed.
package teltevik.com.google.analytics.tracking.android;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public class GAServiceManager {

	private static final String TAG = "GoogleAnalyticsStandIn";

	private static GAServiceManager sInstance;

	private final ArrayList<String> mPendingHits = new ArrayList<String>();
	private long mDispatchPeriodSeconds;
	private long mLastDispatchTime = SystemClock.elapsedRealtime();
	private boolean mDebug;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	/** Seconds between automatic dispatches; 0 or less dispatches only on dispatch(). */
	public synchronized void setDispatchPeriod(long dispatchPeriodSeconds) {
		mDispatchPeriodSeconds = dispatchPeriodSeconds;
	}

	public synchronized void dispatch() {
		Log.i(TAG, "dispatch: dropping " + mPendingHits.size() + " hits");
		if (mDebug) {
			for (String hit : mPendingHits) {
				Log.d(TAG, "dropped: " + hit);
			}
		}
		mPendingHits.clear();
		mLastDispatchTime = SystemClock.elapsedRealtime();
	}

	synchronized void setDebug(boolean debug) {
		mDebug = debug;
	}

	synchronized void queueHit(String hit) {
		mPendingHits.add(hit);
		Log.i(TAG, "hit: " + hit);
		if (mDispatchPeriodSeconds > 0 && SystemClock.elapsedRealtime() - mLastDispatchTime >= mDispatchPeriodSeconds * 1000) {
			dispatch();
		}
	}
}
