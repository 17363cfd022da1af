package com.teltevik;

import android.text.Spannable;

import java.util.Comparator;

/**
 * Orders spans of a spannable by where they start in it.
 */
class SpanStartSorter implements Comparator<Object> {
	private final Spannable mSpannable;

	public SpanStartSorter(Spannable spannable) {
		mSpannable = spannable;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Span starts are small non-negative offsets (or -1), so the difference cannot overflow.
		return mSpannable.getSpanStart(lhs) - mSpannable.getSpanStart(rhs);
	}
}
