package com.teltevik;

import android.view.MotionEvent;

/**
 * A view that TeltevikGestureListener drives: it gets confirmed single taps, and the touch events
 * to replay to its own super handling.
 */
interface ITeltevikGestureResponder {
	void onSingleTap(MotionEvent event);

	boolean callSuperOnTouchEvent(MotionEvent event);
}
