package teltevik.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Pager fixed to vertical paging; LinearLayout.VERTICAL is set after the superclass constructor.
 */
public class TeltevikVerticalViewPager extends TeltevikDirectionalViewPager {
	
	public TeltevikVerticalViewPager(Context context) {
	    super(context);
	    setOrientation(LinearLayout.VERTICAL);
	}
	
	public TeltevikVerticalViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Same orientation as the one-argument constructor.
	    setOrientation(LinearLayout.VERTICAL);
	}
}
