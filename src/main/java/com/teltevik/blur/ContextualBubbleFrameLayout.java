/*
 * Hosts a bubble view together with a "powered by" label and a credit-balance label, shifting
 * their padding when the bubble's pointer flips between bottom and top. Inflation assumes the
 * arrow points down and reserves the pointer height under the label; setArrowDown and setArrowUp
 * move that space between the two labels, and the arrowDown flag keeps each shift from being
 * applied twice. Layout reveals the hidden label only when it fits inside the bubble.
 */
package com.teltevik.blur;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltevik.R;

public class ContextualBubbleFrameLayout extends FrameLayout {
	private TextView mPoweredBy;
	private TextView mCreditBalance;
	private ContextualBubbleView mBubbleView;
	/**
	 * Read once from the bubble view at inflation; later padding shifts all use this same amount.
	 */
	private int mPointerHeight;
	private boolean arrowDown;
	
	public ContextualBubbleFrameLayout(Context context) {
		super(context);
	}

	public ContextualBubbleFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mPoweredBy = (TextView) findViewById(R.id.teltevik_quickaction_powered_by);
		mCreditBalance = (TextView) findViewById(R.id.teltevik_quickaction_credits_balance);
		mBubbleView = (ContextualBubbleView) findViewById(R.id.teltevik_contextual_popup_blured_linear_layout);
		mPointerHeight = mBubbleView.pointerHeight;
		mPoweredBy.setPadding(mPoweredBy.getPaddingLeft(), mPoweredBy.getPaddingTop(), mPoweredBy.getPaddingRight(), mPoweredBy.getPaddingBottom() + mPointerHeight);
		arrowDown = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
		// Once shown, the label is never measured or hidden again here.
		if (mPoweredBy.getVisibility() == View.VISIBLE) return;

		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mPoweredBy.measure(unspecified, unspecified);
		int poweredByWidthWithMode = mPoweredBy.getMeasuredWidth();
		int poweredByWidth = MeasureSpec.getSize(poweredByWidthWithMode);
		// The label is shown only if its natural width plus the bubble's side padding and a 10
		// pixel margin fits, e.g. 120 + 16 + 16 + 10 = 162 fits a 200 pixel bubble.
		if( poweredByWidth + mBubbleView.getPaddingLeft() + mBubbleView.getPaddingRight() + 10 < mBubbleView.getWidth()){
			mPoweredBy.setVisibility(VISIBLE);
		}
	}
	
	public void setArrowDown(float center) {
		mBubbleView.setArrowDown(center);
		// Only a switch from up to down moves the pointer space back to the label's bottom padding
		// and removes it from the balance's top padding.
		if (!arrowDown) {
			mPoweredBy.setPadding(mPoweredBy.getPaddingLeft(), mPoweredBy.getPaddingTop(), mPoweredBy.getPaddingRight(), mPoweredBy.getPaddingBottom() + mPointerHeight);
			mCreditBalance.setPadding(mCreditBalance.getPaddingLeft(), mCreditBalance.getPaddingTop() - mPointerHeight, mCreditBalance.getPaddingRight(), mCreditBalance.getPaddingBottom());
		}
		arrowDown = true;
	}

	public void setArrowUp(float center) {
		mBubbleView.setArrowUp(center);
		// Only a switch from down to up moves the pointer space from the label's bottom padding to
		// the balance's top padding.
		if (arrowDown) {
			mPoweredBy.setPadding(mPoweredBy.getPaddingLeft(), mPoweredBy.getPaddingTop(), mPoweredBy.getPaddingRight(), mPoweredBy.getPaddingBottom() - mPointerHeight);
			mCreditBalance.setPadding(mCreditBalance.getPaddingLeft(), mCreditBalance.getPaddingTop() + mPointerHeight, mCreditBalance.getPaddingRight(), mCreditBalance.getPaddingBottom());
		}
		arrowDown = false;
	}

}
