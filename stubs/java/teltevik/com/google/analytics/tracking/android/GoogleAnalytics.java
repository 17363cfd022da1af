// Stand-in for Google Analytics for Android (com.google.analytics.tracking.android.GoogleAnalytics,
// repackaged under teltevik.). Nothing is sent anywhere: trackers keep and log their hits, and
// GAServiceManager drops them on dispatch.
package teltevik.com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final HashMap<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** In debug mode each dropped hit is logged again when it is dispatched. */
	public void setDebug(boolean debug) {
		GAServiceManager.getInstance().setDebug(debug);
	}

	/** One tracker per tracking id. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
