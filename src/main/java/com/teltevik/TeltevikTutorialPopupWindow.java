package com.teltevik;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The window that shows the contextual tutorial (a TeltevikTutorialView) over the screen.
 */
class TeltevikTutorialPopupWindow extends PopupWindow {

	@SuppressWarnings("deprecation")
	public TeltevikTutorialPopupWindow(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		// Without a background older platforms do not let the back key dismiss the window. A
		// transparent one keeps the tutorial's own dim as the only shade.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
