package teltevik.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager fixed to vertical paging; orientation 1 is set after the superclass constructor.
 */
public class TeltevikVerticalViewPager extends TeltevikDirectionalViewPager {
	
	public TeltevikVerticalViewPager(Context context) {
	    super(context);
	    // 1 = vertical
	    setOrientation(1);
	}
	
	public TeltevikVerticalViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Same orientation as the one-argument constructor.
	    setOrientation(1);
	}
}
