package com.teltevik.blur;

import android.view.View;

/**
 * A view drawn through a BlurRenderer. The renderer blurs what lies behind the view: the window of
 * the view behind the popup when there is one, else the view's own window.
 */
public interface IBlurLayout {
	View getViewBehindPopup();
}
