// Stand-in for the support library's android.support.v4.view.GestureDetectorCompat (repackaged under
// teltevik.): hands on to the platform's android.view.GestureDetector.
package teltevik.android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {

	private final GestureDetector mDetector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		mDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
