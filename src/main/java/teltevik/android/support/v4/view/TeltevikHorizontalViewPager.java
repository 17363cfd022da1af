package teltevik.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager fixed to horizontal paging; orientation 0 is set after the superclass constructor.
 */
public class TeltevikHorizontalViewPager extends TeltevikDirectionalViewPager {

	public TeltevikHorizontalViewPager(Context context) {
		super(context);
		// 0 = horizontal
		setOrientation(0);
	}

	public TeltevikHorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Same orientation as the one-argument constructor.
		setOrientation(0);
	}

}
