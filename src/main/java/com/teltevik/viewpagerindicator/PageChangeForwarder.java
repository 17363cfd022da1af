package com.teltevik.viewpagerindicator;

import teltevik.android.support.v4.view.TeltevikDirectionalViewPager.OnPageChangeListener;

/**
 * Passes the page changes an indicator gets from its pager on to the listener set on the
 * indicator, if any.
 */
class PageChangeForwarder implements OnPageChangeListener {
	OnPageChangeListener listener;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
