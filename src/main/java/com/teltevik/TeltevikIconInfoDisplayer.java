/*
 * Shows a one-item popup naming the phrase part behind an icon span, placed at points computed
 * from the span's text range. A touch interceptor stamps outside-touch times onto the span. The
 * popup is created through createAndSetNewQuickAction, which keeps one popup field and dismisses
 * the previous popup if it is still showing. Analytics and a timing report are sent around showing
 * it.
 */
package com.teltevik;

import android.graphics.Point;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.quick.action.ActionItem;
import com.teltevik.quick.action.QuickAction;

public class TeltevikIconInfoDisplayer implements IIconInfoDisplayer {
	
	private static final String TAG = "TeltevikIconInfoDisplayer";
	
	/**
	 * Last popup created; the next call to createAndSetNewQuickAction dismisses it if it is still
	 * showing.
	 */
	private QuickAction mQuickAction;
	
	public TeltevikIconInfoDisplayer() {
	
	}	
	
	@Override
	public void displayIconInfo(
		final TeltevikIconInfoSpan infoSpan,
		final ITeltevikTextContainer textContainer) {

		// Start time for the performance timing reported after the popup is shown.
		long startDisplayIconfoTime = System.currentTimeMillis(); 
		
		final Phrase phrase = infoSpan.phrase;
		Spannable text = textContainer.getText();
		
		// Utils.setMaxMinStartEnd gets the array itself, and the ends are read back from it
		// afterwards.
		int[] newStartEnd = new int[] { text.getSpanStart(infoSpan), text.getSpanEnd(infoSpan) };
		Utils.setMaxMinStartEnd(newStartEnd);
		int currentStart = newStartEnd[0];
		int currentEnd = newStartEnd[1];
		
		Point[] centers = TeltevikEditTextAndTextViewCommonPart.calculateCenterPointsForAboveAndBelowLine(currentStart, currentEnd, textContainer);
		
		// With no center points nothing is shown and no analytics are sent.
		if (centers == null) {
			Log.w(true, TAG, "Not displaying icon info since cannot calculate center point of text in the control");
			return;
		}
		
		QuickAction quickAction = createAndSetNewQuickAction(textContainer.getView(), null, false);
		quickAction.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch stores its event time on the span. If that same touch then
				// lands on the span, TeltevikIconInfoSpan.onClick sees the match and does not
				// reopen the popup.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					infoSpan.setDismissEventTime(event.getEventTime());
				}
				
				//Intentionally returns false to allow the touch to continue to other elements
				return false;
			}
		});
		
		// Single item with id 0 labelled with the phrase's part to replace; the click listener
		// below is empty, so tapping it does nothing.
		ActionItem item = new ActionItem(0, phrase.getPartToReplace(), null, null, null);
		quickAction.addActionItem(item);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
			}
		});
				
		final String iconPath = infoSpan.icon.getFileName();
		
		GoogleAnalyticsReporter.reportEvent(
				TeltevikConfiguration.Verbosity.Info, 
				"Display Icon Info", 
				phrase.getPhraseSubphraseString(), 
				iconPath, 
				0L);
		
		// Only the action, phrase, icon and unlock state carry data; every other argument is null,
		// false or zero.
		AnalyticsReporter.reportPhrasesEvent(
			AnalyticsReporter.PhrasesEventAction.displayInfo,
			null,
			phrase,
			new IconData[] { infoSpan.icon },
			TeltevikStoreManager.isIconUnlocked(infoSpan.icon),
			null,
			false,
			false,
			null,
			0,
			null,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
			);				
		
		// Uses the two points from calculateCenterPointsForAboveAndBelowLine.
		quickAction.showAndCloseAfterDelay(centers[0], centers[1]);
		
		AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Verbose, startDisplayIconfoTime, "Performance", "Display Icon Info", "", TAG, "");
	}
	
	QuickAction createAndSetNewQuickAction(View parentView, JsonParser jsonParser, 
			boolean showCreditsIfStoreIsEnabled) {
		if (mQuickAction != null && mQuickAction.isShowing()) {
			mQuickAction.dismiss();
		}
		
		mQuickAction =  new QuickAction(parentView.getContext(), parentView, jsonParser, showCreditsIfStoreIsEnabled);
		
		return mQuickAction;
	}
}
