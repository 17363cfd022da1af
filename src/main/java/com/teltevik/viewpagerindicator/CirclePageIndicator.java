/*
 * Draws one circle per adapter page, with centres three radii apart, plus a filled circle that
 * slides between them as the pager scrolls. setViewPager registers this view with the pager and
 * reads the pager's current item. After that, onPageScrolled supplies the page and fraction that
 * onDraw uses to place the filled circle. Every page-change callback is passed on to the listener
 * set on this indicator. Both measuring and drawing depend on the page count, which stays 0 until
 * a pager with an adapter is bound.
 */
package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

/**
 * One circle per page of the bound pager, laid in a row (LinearLayout.HORIZONTAL) or a column; the
 * current page's circle is filled dark and follows the pager's scrolling.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private static final float RADIUS_DIP = 3f;

	private final float mRadius;
	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TeltevikDirectionalViewPager mViewPager;
	private final PageChangeForwarder mListener = new PageChangeForwarder();
	private int mOrientation = LinearLayout.HORIZONTAL;
	private int mCurrentPage;
	private float mPageOffset;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts the radius from dip to pixels; at density 2 it becomes 6 px.
		mRadius = RADIUS_DIP * context.getResources().getDisplayMetrics().density;
		mPagePaint.setColor(0xFFBBBBBB);
		mCurrentPaint.setColor(0xFF555555);
	}

	/** LinearLayout.HORIZONTAL lays the circles in a row, LinearLayout.VERTICAL in a column. */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view) {
		mViewPager = view;
		// The indicator takes the pager's callbacks itself, so other code registers its listener
		// on the indicator, which relays each event.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = view.getCurrentItem();
		// Clears any scroll fraction left from a previous pager so the filled circle starts
		// exactly on the current page.
		mPageOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a pager to be bound first. The current page is read back from the pager, so the
		// circle shows whatever page the pager reports after the call.
		mViewPager.setCurrentItem(item);
		mCurrentPage = mViewPager.getCurrentItem();
		mPageOffset = 0;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(TeltevikDirectionalViewPager.OnPageChangeListener listener) {
		mListener.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The circle is moved only when no scroll is under way. During a scroll, onPageScrolled
		// already places it, and jumping to the new page here would make it snap ahead of the
		// motion.
		if (mPageOffset == 0) {
			mCurrentPage = position;
			invalidate();
		}
		mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mListener.onPageScrollStateChanged(state);
	}

	private int getPageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Circles are 2r wide with r between them.
		int along = (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mRadius);
		int across = (int) Math.ceil(2 * mRadius);
		// Example for 3 pages with r = 6: along = 36 + 12 = 48 and across = 12. A horizontal
		// indicator therefore asks for 48 × 12 plus padding, and resolveSize then fits that to the
		// parent's spec.
		int width = (mOrientation == LinearLayout.HORIZONTAL ? along : across) + getPaddingLeft() + getPaddingRight();
		int height = (mOrientation == LinearLayout.HORIZONTAL ? across : along) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		float length = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
		// count is at least 1 here, so count - 1 cannot go negative, unlike in onMeasure.
		float needed = count * 2 * mRadius + (count - 1) * mRadius;
		// The circles are centred on both axes.
		float start = (horizontal ? getPaddingLeft() : getPaddingTop()) + (length - needed) / 2 + mRadius;
		// The midpoint of the padded area across the row.
		float across = horizontal ? (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f : (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
		for (int i = 0; i < count; i++) {
			// Each step is one diameter plus a one-radius gap, which is 3r.
			float along = start + i * 3 * mRadius;
			drawCircle(canvas, horizontal, along, across, mPagePaint);
		}
		// Example: page 1 with offset 0.5 puts the centre at start + 4.5r, halfway between circles
		// 1 and 2. The filled circle is drawn last so it covers them.
		float current = start + (mCurrentPage + mPageOffset) * 3 * mRadius;
		drawCircle(canvas, horizontal, current, across, mCurrentPaint);
	}

	private void drawCircle(Canvas canvas, boolean horizontal, float along, float across, Paint paint) {
		canvas.drawCircle(horizontal ? along : across, horizontal ? across : along, mRadius, paint);
	}
}
