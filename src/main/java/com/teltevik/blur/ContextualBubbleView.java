package com.teltevik.blur;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The contextual popup's bubble: a rounded body with a pointer at its bottom (arrow down) or top
 * (arrow up), over a blur of what lies behind the popup. The pointer's height is added to the
 * padding on its side, so the content stays inside the body.
 */
public class ContextualBubbleView extends LinearLayout implements IBlurLayout {
	private static final float BLUR_RADIUS = 10f;
	private static final int BUBBLE_COLOR = 0xE6FFFFFF;

	public int pointerHeight;

	private final float mCornerRadius;
	private final int mBasePaddingTop;
	private final int mBasePaddingBottom;
	private final BubbleDrawable mBubble = new BubbleDrawable();
	private final BlurRenderer mBlurRenderer;
	private View mViewBehindPopup;
	private boolean mArrowDown;
	private float mArrowCenter;

	public ContextualBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		pointerHeight = Math.round(10 * density);
		mCornerRadius = 8 * density;
		mBasePaddingTop = getPaddingTop();
		mBasePaddingBottom = getPaddingBottom();
		// onDraw draws the blur and the bubble, so this layout must draw.
		setWillNotDraw(false);
		mBlurRenderer = new BlurRenderer(this);
		mBlurRenderer.setBlurRadius(BLUR_RADIUS);
		setArrowDown(0);
	}

	/**
	 * The bubble shape. BlurRenderer reads it here, as the mask of the blur and the layer drawn
	 * over it; it is not the view's own background, which the view would draw below the blur.
	 */
	@Override
	public Drawable getBackground() {
		return mBubble;
	}

	/**
	 * @param center the pointer's x, from this view's left
	 */
	public void setArrowDown(float center) {
		mArrowDown = true;
		mArrowCenter = center;
		setPadding(getPaddingLeft(), mBasePaddingTop, getPaddingRight(), mBasePaddingBottom + pointerHeight);
		invalidate();
	}

	public void setArrowUp(float center) {
		mArrowDown = false;
		mArrowCenter = center;
		setPadding(getPaddingLeft(), mBasePaddingTop + pointerHeight, getPaddingRight(), mBasePaddingBottom);
		invalidate();
	}

	public void setViewBehindPopup(View viewBehindPopup) {
		mViewBehindPopup = viewBehindPopup;
	}

	@Override
	public View getViewBehindPopup() {
		return mViewBehindPopup;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mBlurRenderer.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mBlurRenderer.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	public void draw(Canvas canvas) {
		// The blur's capture of the window must not hold the bubble itself.
		if (mBlurRenderer.isOffscreenCanvas(canvas)) {
			return;
		}
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mBlurRenderer.drawToCanvas(canvas);
		super.onDraw(canvas);
	}

	private class BubbleDrawable extends Drawable {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path mPath = new Path();
		private final RectF mBody = new RectF();

		BubbleDrawable() {
			mPaint.setColor(BUBBLE_COLOR);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float half = pointerHeight;
			mBody.set(b.left, b.top + (mArrowDown ? 0 : pointerHeight), b.right, b.bottom - (mArrowDown ? pointerHeight : 0));
			// The pointer stays clear of the rounded corners, even when the requested center is not.
			float x = b.left + Math.max(mCornerRadius + half, Math.min(mArrowCenter, b.width() - mCornerRadius - half));
			mPath.reset();
			mPath.addRoundRect(mBody, mCornerRadius, mCornerRadius, Path.Direction.CW);
			// The pointer's base lies one pixel inside the body, so no seam shows between them. One
			// path fills body and pointer once, also where they overlap.
			float base = mArrowDown ? mBody.bottom - 1 : mBody.top + 1;
			mPath.moveTo(x - half, base);
			mPath.lineTo(x, mArrowDown ? b.bottom : b.top);
			mPath.lineTo(x + half, base);
			mPath.close();
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			mPaint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
