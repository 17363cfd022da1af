// Stand-in for Google Analytics for Android (com.google.analytics.tracking.android.Tracker, repackaged
// under teltevik.): each send makes a hit (with the tracker's custom dimensions and, after
// setStartSession(true), a session start mark) that GAServiceManager keeps and logs.
package teltevik.com.google.analytics.tracking.android;

import java.util.TreeMap;

public class Tracker {

	private final String mTrackingId;
	private final TreeMap<Integer, String> mCustomDimensions = new TreeMap<Integer, String>();
	private boolean mStartSession;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	/** The next hit starts a new session. */
	public synchronized void setStartSession(boolean startSession) {
		mStartSession = startSession;
	}

	/** Sent with every following hit. */
	public synchronized void setCustomDimension(int index, String value) {
		mCustomDimensions.put(index, value);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		send("event category=" + category + " action=" + action + " label=" + label + " value=" + value);
	}

	public void sendView(String screenName) {
		send("view screen=" + screenName);
	}

	public void sendTiming(String category, long intervalMillis, String name, String label) {
		send("timing category=" + category + " interval=" + intervalMillis + " name=" + name + " label=" + label);
	}

	public void sendException(String description, boolean fatal) {
		send("exception description=" + description + " fatal=" + fatal);
	}

	private synchronized void send(String hit) {
		StringBuilder sb = new StringBuilder("tid=").append(mTrackingId).append(' ').append(hit);
		if (!mCustomDimensions.isEmpty()) {
			sb.append(" dimensions=").append(mCustomDimensions);
		}
		if (mStartSession) {
			sb.append(" session=start");
			mStartSession = false;
		}
		GAServiceManager.getInstance().queueHit(sb.toString());
	}
}
