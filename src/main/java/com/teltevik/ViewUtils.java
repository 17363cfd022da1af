/*
 * Finds a view's left and top within its window's root by adding its own offset, subtracting each
 * parent's scroll, and recursing until the parent is not a View.
 */
package com.teltevik;

import android.view.View;

/**
 * Positions of a view inside its window's root view.
 */
public class ViewUtils {

	public static int getRelativeLeftToViewRoot(View view) {
		if (!(view.getParent() instanceof View)) {
			return view.getLeft();
		}
		View parent = (View) view.getParent();
		// Example: left 10 in a parent scrolled 4 that sits at 20 gives 26.
		return view.getLeft() - parent.getScrollX() + getRelativeLeftToViewRoot(parent);
	}

	public static int getRelativeTopToViewRoot(View view) {
		if (!(view.getParent() instanceof View)) {
			return view.getTop();
		}
		View parent = (View) view.getParent();
		return view.getTop() - parent.getScrollY() + getRelativeTopToViewRoot(parent);
	}
}
