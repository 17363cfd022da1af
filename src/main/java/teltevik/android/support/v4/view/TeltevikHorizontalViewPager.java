package teltevik.android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Pager fixed to horizontal paging; LinearLayout.HORIZONTAL is set after the superclass constructor.
 */
public class TeltevikHorizontalViewPager extends TeltevikDirectionalViewPager {

	public TeltevikHorizontalViewPager(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public TeltevikHorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Same orientation as the one-argument constructor.
		setOrientation(LinearLayout.HORIZONTAL);
	}

}
