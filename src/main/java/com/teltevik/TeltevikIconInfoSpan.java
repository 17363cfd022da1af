package com.teltevik;

import com.teltevik.data.Phrase;

/**
 * Ties a phrase and its icon to a displayer. A click shows the icon info unless it is the same
 * touch that just dismissed it.
 */
public class TeltevikIconInfoSpan {
	private static final String TAG = "TeltevikIconInfoSpan";
	
	public Phrase phrase;
	public IconData icon;
	private IIconInfoDisplayer mIconInfoDisplayer;
	/** The event time of the touch that dismissed the quick action, used in {@link #onClick(ITeltevikTextContainer, long)}
	 * to prevent the quick action from re appearing.
	 */
	private long dismissEventTime = -2;
	
	public TeltevikIconInfoSpan(Phrase phrase, IconData icon, IIconInfoDisplayer iconInfoDisplayer) {
		this.phrase = phrase;
		mIconInfoDisplayer = iconInfoDisplayer;
		this.icon = icon;
	}
	
	/**
	 * dismissEventTime starts at -2, which no event time (milliseconds since boot) equals. So the
	 * first click always reaches the displayer.
	 */
	public void onClick(ITeltevikTextContainer textContainer, long clickEventTime) {
		try {
			//Do not show the quick action again for the same event that dismissed it
			if (dismissEventTime != clickEventTime) {
				mIconInfoDisplayer.displayIconInfo(this, textContainer);
			}
		}
		catch (Throwable ex) {
			// Any failure while displaying is logged rather than thrown into the caller's touch
			// handling.
			Log.e(true, TAG, "Caught excedption in onClick", ex);
		}
	}

	/** Set the event time of the touch that dismissed the quick action, used in {@link #onClick(ITeltevikTextContainer, long)}
	 * to prevent the quick action from re appearing.
	 * @param eventTime - the time for which this event was called
	 */
	public void setDismissEventTime(long eventTime) {
		dismissEventTime = eventTime;
	}
}
