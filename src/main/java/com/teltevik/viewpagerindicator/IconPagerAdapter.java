package com.teltevik.viewpagerindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter whose pages have icons; TabPageIndicator shows them on the tabs.
 */
public interface IconPagerAdapter {
	Drawable getIconDrawable(int index);
}
