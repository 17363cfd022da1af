/*
 * Gesture callbacks that either pass a confirmed single tap to the responder or replay stored
 * touch events. Callers store copies with recordEvent and switch replay on with setRecordEvents. A
 * double tap or long press sends each stored copy to the responder's callSuperOnTouchEvent if
 * recording is on. Each of these three gestures ends by recycling and discarding the stored
 * copies.
 */
package com.teltevik;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class TeltevikGestureListener extends GestureDetector.SimpleOnGestureListener {
	private ITeltevikGestureResponder mGestureResponder;
	private boolean mRecordEvents = false;
	private List<MotionEvent> mRecordedEvents;
	private static final String TAG = "TeltevikGestureListener";
	
	public TeltevikGestureListener(ITeltevikGestureResponder gestureResponder) {
		mGestureResponder = gestureResponder;
		mRecordedEvents = new ArrayList<MotionEvent>();
	}
	
	
	@Override
	public boolean onDown(MotionEvent e) {
		
		
		return true;	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "In onSingleTapUp. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "In onShowPress. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
		
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e){
		Log.d(TAG, "In onSingleTapConfirmed. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
		
		mGestureResponder.onSingleTap(e);
		// A confirmed single tap drops any stored events instead of replaying them.
		clearRecordedEvents();
		return true;
	}
	

	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e){
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e){
		Log.d(TAG, "In onDoubleTap. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
		playBackEventsIfRecording();
		return true;
	}
	
	
	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "In onLongPress. Action: " + e.getAction() + " Recording Events: " + ismRecordEvents());
		playBackEventsIfRecording();
	}


	public boolean ismRecordEvents() {
		return mRecordEvents;
	}


	public void setRecordEvents(boolean mRecordEvents) {
		this.mRecordEvents = mRecordEvents;
		if (!mRecordEvents) {
			clearRecordedEvents();
		}
	}
	
	public void recordEvent(MotionEvent e) {
		// Stores a copy from MotionEvent.obtain, which this listener owns and recycles in
		// clearRecordedEvents. The copy is stored whether or not recording is on.
		mRecordedEvents.add(MotionEvent.obtain(e));
	}


	private void clearRecordedEvents() {
		// With an empty list it returns before the recording flag is reset, so the flag keeps its
		// value.
		if (mRecordedEvents == null || mRecordedEvents.isEmpty())
			return;
		
		for (MotionEvent moEvent : mRecordedEvents) {
			moEvent.recycle();
		}
		Log.d(TAG, "Clearing recorded events..");
		mRecordedEvents.clear();
		// After a non-empty clear, replay needs setRecordEvents(true) again.
		mRecordEvents = false;
	}
	

	/**
	 * Sends the recorded events to the responder's super touch handling when recording, then clears them.
	 */
	private void playBackEventsIfRecording() {
		if (ismRecordEvents()) {
			for (MotionEvent moEvent : mRecordedEvents) {
				Log.d(TAG, "Sending event to super. Action: " + moEvent.getAction());
				mGestureResponder.callSuperOnTouchEvent(moEvent);
			}
		}
		
		// Runs even when not recording, so copies stored while recording was off are discarded
		// here.
		clearRecordedEvents();
	}
}
