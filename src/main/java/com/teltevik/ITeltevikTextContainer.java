/*
 * Gives access to a view's spannable text, the view itself, and the on-screen point of a text
 * position.
 */
package com.teltevik;

import android.graphics.Point;
import android.text.Spannable;
import android.view.View;

public interface ITeltevikTextContainer {
	Spannable getText();

	Point getPointOfPositionInText(int position, boolean center);

	View getView();
}
