package com.teltevik;

import android.view.View;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.Phrase;

/**
 * Marks a phrase in the text. A click shows suggestions unless it is the same touch that dismissed
 * them. isIgnoreSpan marks ranges that must not be autoreplaced.
 */
class TeltevikSuggestionSpan {
	private static final String TAG = "TeltevikSuggestionSpan";
	
	public Phrase phrase;
	public ISuggestionDisplayer suggestionDisplayer;
	public boolean isIgnoreSpan;
	/** The event time of the touch that dismissed the quick action, used in {@link #onClick(View, long)} to prevent the quick action from re appearing.
	 */
	private long mDismissEventTIme = -2;

	public TeltevikSuggestionSpan(Phrase phrase, ISuggestionDisplayer suggestionDisplayer) {
		this.phrase = phrase;
		this.suggestionDisplayer = suggestionDisplayer;
		this.isIgnoreSpan = false;
	}

	public void onClick(View widget, long clickEventTime) {
		try {
			//Do not show the suggestions again for the same event that dismissed them
			if (mDismissEventTIme != clickEventTime) {
				// mDismissEventTIme starts at -2, which no event time equals, so the first click
				// always reaches the displayer.
				suggestionDisplayer.displaySuggestions(this, TeltevikPhraseReplacementData.getDataParser());
			}
		}
		catch (Throwable ex) {
			// Failures are logged rather than thrown into touch handling.
			Log.e(true, TAG, "Caught Exception in onClick", ex);
		}
	}

	/** Set the event time of the touch that dismissed the quick action, used in {@link #onClick(View, long)} to prevent the quick action from re appearing.
	 * @param eventTime - the time for which this event was called
	 */
	public void setDismissEventTime(long eventTime) {
		mDismissEventTIme = eventTime;
	}
}
