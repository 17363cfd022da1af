package com.teltevik.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import teltevik.android.support.v4.view.PagerAdapter;
import teltevik.android.support.v4.view.TeltevikDirectionalViewPager;

/**
 * A horizontal strip with one tab per page of the bound pager. A tab shows the adapter's icon
 * (IconPagerAdapter) or else the page title; a click on it moves the pager to that page, and the
 * current page's tab is selected and shaded.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private static final int SELECTED_TAB_COLOR = 0x33000000;
	private static final int TAB_PADDING_DIP = 8;

	private final LinearLayout mTabLayout;
	private TeltevikDirectionalViewPager mViewPager;
	private final PageChangeForwarder mListener = new PageChangeForwarder();
	private int mSelectedTabIndex;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Tabs share the width when they fit, and the strip scrolls when they do not.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(TeltevikDirectionalViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/** Rebuilds the tabs from the pager's adapter. */
	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) (TAB_PADDING_DIP * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			Drawable icon = adapter instanceof IconPagerAdapter ? ((IconPagerAdapter) adapter).getIconDrawable(i) : null;
			View tab;
			if (icon != null) {
				ImageView image = new ImageView(getContext());
				image.setImageDrawable(icon);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				tab = image;
			} else {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				tab = text;
			}
			tab.setPadding(padding, padding, padding, padding);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		}
		selectTab(mViewPager.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		selectTab(mViewPager.getCurrentItem());
	}

	@Override
	public void setOnPageChangeListener(TeltevikDirectionalViewPager.OnPageChangeListener listener) {
		mListener.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mListener.onPageScrollStateChanged(state);
	}

	private void selectTab(int index) {
		mSelectedTabIndex = index;
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			View tab = mTabLayout.getChildAt(i);
			tab.setSelected(i == index);
			tab.setBackgroundColor(i == index ? SELECTED_TAB_COLOR : Color.TRANSPARENT);
		}
		// Scrolls the strip after layout so that the selected tab is in view, centred when possible.
		// A started scroll takes the next touch for itself, so it starts only when the position
		// changes.
		post(new Runnable() {
			@Override
			public void run() {
				View tab = mTabLayout.getChildAt(mSelectedTabIndex);
				if (tab != null) {
					int max = Math.max(0, mTabLayout.getWidth() - getWidth());
					int x = Math.max(0, Math.min(max, tab.getLeft() - (getWidth() - tab.getWidth()) / 2));
					if (x != getScrollX()) {
						smoothScrollTo(x, 0);
					}
				}
			}
		});
	}
}
