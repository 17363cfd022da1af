package com.teltevik;

import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.View;
import android.widget.TextView;

/**
 * The visible mark on a recognized phrase: an underline on a light tint, tinted more strongly while
 * the phrase is selected (its suggestions popup is open).
 */
public class TeltevikWordMarkerSpan extends CharacterStyle implements UpdateAppearance {
	private static final String TAG = "TeltevikWordMarkerSpan";
	private static final int MARK_COLOR = 0x303399FF;
	private static final int SELECTED_MARK_COLOR = 0x903399FF;

	private final String mPartToReplace;
	private boolean mSelected = false;

	/**
	 * The mark is drawn with the text's own paint, so it follows the given text size by itself.
	 */
	public TeltevikWordMarkerSpan(Context context, String partToReplace, float textSize) {
		mPartToReplace = partToReplace;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.bgColor = mSelected ? SELECTED_MARK_COLOR : MARK_COLOR;
		tp.setUnderlineText(true);
	}

	/**
	 * Changes the mark's colour and redraws it in the given view.
	 */
	public void setSelected(View view, boolean selected) {
		Log.v(TAG, "marker of '" + mPartToReplace + "' selected: " + selected);
		mSelected = selected;
		if (view instanceof TextView && ((TextView) view).getText() instanceof Spannable) {
			// Setting the span again over its own range tells the text view that its look
			// changed; a plain invalidate does not redraw cached text.
			Spannable text = (Spannable) ((TextView) view).getText();
			int start = text.getSpanStart(this);
			if (start >= 0) {
				text.setSpan(this, start, text.getSpanEnd(this), text.getSpanFlags(this));
			}
		}
		view.invalidate();
	}
}
