package com.teltevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The contextual tutorial: dims the whole screen except an ellipse around the highlighted phrase.
 * A confirmed single tap inside the ellipse calls the listener; the view takes every touch that its
 * children (the close button) do not.
 */
public class TeltevikTutorialView extends RelativeLayout {
	private static final String TAG = "TeltevikTutorialView";
	private static final int DIM_COLOR = 0xB0000000;
	private static final int RING_COLOR = 0xFFFFFFFF;

	public interface onHighlightedEllipseSingleTapConfirmed {
		void highlightedEllipseSingleTapConfirmed();
	}

	private final RectF mEllipse = new RectF();
	private final Path mDimPath = new Path();
	private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private onHighlightedEllipseSingleTapConfirmed mListener;

	public TeltevikTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mDimPaint.setColor(DIM_COLOR);
		mRingPaint.setColor(RING_COLOR);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				try {
					if (mListener != null && isInsideEllipse(e.getX(), e.getY())) {
						mListener.highlightedEllipseSingleTapConfirmed();
					}
				} catch (Throwable ex) {
					Log.e(true, TAG, "Caught Exception in onSingleTapConfirmed", ex);
				}
				return true;
			}
		});
	}

	/**
	 * The ellipse is inscribed in the rect, given in this view's coordinates.
	 */
	public void setHighlightEllipseValues(Rect rect) {
		mEllipse.set(rect);
		invalidate();
	}

	public void setOnHighlightedEllipseSingleTapConfirmed(onHighlightedEllipseSingleTapConfirmed listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mDimPath.reset();
		// Even-odd filling leaves the ellipse, inside the full rect, undimmed.
		mDimPath.setFillType(Path.FillType.EVEN_ODD);
		mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		mDimPath.addOval(mEllipse, Path.Direction.CW);
		canvas.drawPath(mDimPath, mDimPaint);
		canvas.drawOval(mEllipse, mRingPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// The tutorial covers the screen, so touches do not reach what lies under it.
		return true;
	}

	private boolean isInsideEllipse(float x, float y) {
		float rx = mEllipse.width() / 2;
		float ry = mEllipse.height() / 2;
		if (rx <= 0 || ry <= 0) {
			return false;
		}
		float dx = (x - mEllipse.centerX()) / rx;
		float dy = (y - mEllipse.centerY()) / ry;
		return dx * dx + dy * dy <= 1;
	}
}
