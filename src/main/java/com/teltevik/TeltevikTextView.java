/*
 * A TextView whose touch, pre-IME key and context-menu handling is delegated to a shared
 * TeltevikEditTextAndTextViewCommonPart, which reaches TextView's default behaviour back through
 * the callSuper methods. Outside edit mode, setText stores the text as editable, and getText
 * always hands back an Editable. A single tap on a position covered by a TeltevikIconInfoSpan
 * calls that span's onClick, and icon info display is passed to a TeltevikIconInfoDisplayer. Most
 * overrides catch Throwable and log it instead of letting it propagate.
 */
package com.teltevik;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikStatics;

public class TeltevikTextView extends TextView implements ITeltevikGestureResponder, ITeltevikTextEditor,
		IIconInfoDisplayer {

	private static final String TAG = "Text View";
	private TeltevikEditTextAndTextViewCommonPart mTeltevikEditTextAndTextViewerCommonPart;
	private TeltevikIconInfoDisplayer mIconInfoDisplayer;

	/**
	 * Passes null attrs, so init returns at once and mUseSmallIcons keeps its default.
	 */
	public TeltevikTextView(Context context) {
		this(context, null);
	}

	public TeltevikTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The helpers are created only outside edit mode; in a layout preview both fields stay
		// null.
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
			init(attrs);
		}
	}

	public TeltevikTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			mTeltevikEditTextAndTextViewerCommonPart = new TeltevikEditTextAndTextViewCommonPart(this);
			mIconInfoDisplayer = new TeltevikIconInfoDisplayer();
			init(attrs);
		}
	}

	/**
	 * Reads only the useSmallIcons attribute. Looping over getIndexCount visits just the
	 * attributes set in XML, so an unset attribute leaves the field at false. Any failure is
	 * logged, not thrown.
	 */
	private void init(AttributeSet attrs) {
		try {

			// if the xml doesn't specify any attributes, do nothing
			if (attrs == null) {
				return;
			}
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
					R.styleable.TeltevikSmallIcons);
			final int N = typedArray.getIndexCount();

			for (int i = 0; i < N; ++i) {
				int attr = typedArray.getIndex(i);
				switch (attr) {
				case R.styleable.TeltevikSmallIcons_useSmallIcons:
					mUseSmallIcons = typedArray.getBoolean(attr, false);
					break;
				}
			}
			// Returns the TypedArray to the framework pool; it must not be used after this.
			typedArray.recycle();
		} catch (Throwable e) {
			Log.e(true, TAG, "Caught Exception in Ctor", e);
		}
	}

	/**
	 * If the delegate throws, the item is reported as handled (true) rather than passed on.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTextContextMenuItem(id);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onTextContextMenuItem. Id is: " + id, ex);
		}
		// Fail gracefuly
		return true;
	}

	/**
	 * Returns true on failure, so the key event counts as consumed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.dispatchKeyEventPreIme(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in dispatchKeyEventPreIme. Event is: " + event, ex);
		}
		// Fail gracefuly
		return true;
	}

	/**
	 * Returns true on failure, so the touch is consumed instead of reaching the default TextView
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return mTeltevikEditTextAndTextViewerCommonPart.onTouchEvent(event);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onTouchEvent. Event is: " + event, ex);
		}
		// Fail gracefuly
		return true;
	}

	@Override
	public void displayIconInfo(TeltevikIconInfoSpan infoSpan, ITeltevikTextContainer textContainer) {
		mIconInfoDisplayer.displayIconInfo(infoSpan, textContainer);
	}

	/**
	 * Maps the touch to a text offset; -1 means no offset was found. getSpans(pos, pos) returns
	 * the spans that touch that offset, and only the first is clicked. For example, a tap at
	 * offset 5 inside a span over 3..7 calls that span's onClick.
	 */
	@Override
	public void onSingleTap(MotionEvent event) {
		try {
			Log.d(TAG, "Single tap detected on an TeltevikTextView icon");
			int pos = mTeltevikEditTextAndTextViewerCommonPart.getPositionOfTouchEventInText(event);
			// The event time is passed only for ACTION_DOWN; every other action sends -1.
			long eventTime = -1;
			if (pos != -1) {
				TeltevikIconInfoSpan[] infoSpans = getText().getSpans(pos, pos,
						TeltevikIconInfoSpan.class);
				if (infoSpans.length != 0) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						eventTime = event.getEventTime();
					}
					infoSpans[0].onClick(mTeltevikEditTextAndTextViewerCommonPart, eventTime);
				}
			} else {
				Log.d(TAG, "single tap detected on an TeltevikTextView icon, but position is -1!!!");
			}
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in onSingleTap. Event is: " + event, ex);
		}
	}

	/**
	 * These let the common part run TextView's own handling. Calling the overrides instead would
	 * send the call back into the common part again.
	 */
	@Override
	public boolean callSuperOnTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}

	@Override
	public boolean callSuperOnTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean callSuperDispatchKeyEventPreIme(KeyEvent event) {
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Casts when the stored text is already Editable; otherwise it returns a new Editable copy, so
	 * edits made to that copy do not reach the view.
	 */
	@Override
	public Editable getText() {
		if (!isInEditMode()) {
			TeltevikStatics.makeSureTeltevikIsInitialized(false);
		}
		CharSequence text = super.getText();
		if (text instanceof Editable) {
			return (Editable) text;
		}
		// This should have never happened... Ddebugging info logging:
		Log.e(true, TAG, "The text was not ediable: " + text);
		return Editable.Factory.getInstance().newEditable(text);
	}

	/**
	 * Static, so it is shared by all instances; it counts setText calls only while analytics is
	 * initialized.
	 */
	private static int sSetTextTimingCounter = 0;

	/**
	 * Outside edit mode the given type is ignored and EDITABLE is forced, so the cast in getText
	 * succeeds.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (isInEditMode()) {
			super.setText(text, type);
			return;
		}
		TeltevikStatics.makeSureTeltevikIsInitialized(false);

		try {
			// A null text becomes an empty string, so text.length() below is safe.
			if (text == null) {
				text = "";
			}
			// The start time is taken before super.setText, so the reported timing also covers the
			// common part's onSetText.
			long startTime = System.currentTimeMillis();
			super.setText(text, BufferType.EDITABLE);
			// The TextView constructor calls setText before this class's constructor body assigns
			// the helper, so it can still be null here.
			if (null != mTeltevikEditTextAndTextViewerCommonPart) {
				mTeltevikEditTextAndTextViewerCommonPart.onSetText(getText());
			}
			if (AnalyticsReporter.isInitialized()) {
				// Reports only every 30th call: counts 0, 30, 60 report, and 1 to 29 do not.
				final int SAMPLING = 30;
				if (sSetTextTimingCounter % SAMPLING == 0) {
					AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical,
							startTime, "Performance", "Set Text To Label",
							String.valueOf(text.length()), TAG, "num chars");
				}
				sSetTextTimingCounter++;
			}

		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setText. Text is: " + text, ex);
		}
	}

	public void setSelection(int start, int stop) {
		try {
			Selection.setSelection(getText(), start, stop);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. start is: " + start + ". Stop is: "
					+ stop, ex);
		}
	}

	/**
	 * Listener registration goes through the common part; the callSuper variants register directly
	 * with TextView.
	 */
	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		mTeltevikEditTextAndTextViewerCommonPart.removeTextChangedListener(watcher);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		mTeltevikEditTextAndTextViewerCommonPart.addTextChangedListener(watcher);

	}

	public void setSelection(int index) {
		try {
			Selection.setSelection(getText(), index);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in setSelection. Index is: " + index, ex);
		}
	}

	public void selectAll() {
		try {
			Selection.selectAll(getText());
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in selectAll", ex);
		}
	}

	public void extendSelection(int index) {
		try {
			Selection.extendSelection(getText(), index);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Caught excedption in extendSelection. Index is: " + index, ex);
		}
	}

	/**
	 * Unlike the other callSuper methods, the selection ones route to this class's own methods,
	 * which apply android.text.Selection to the editable text.
	 */
	@Override
	public void callSuperSetSelection(int start, int stop) {
		setSelection(start, stop);
	}

	@Override
	public void callSuperSetSelection(int index) {
		setSelection(index);
	}

	@Override
	public void callSuperExtendSelection(int index) {
		extendSelection(index);
	}

	@Override
	public void callSuperSelectAll() {
		selectAll();
	}

	@Override
	public void callSuperRemoveTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
	}

	@Override
	public void callSuperAddTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
	}

	/**
	 * Delegates to the common part and returns its watcher.
	 */
	@Override
	public ITeltevikTextWatcher addTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.addTheTeltevikTextWatcher();
	}

	@Override
	public ITeltevikTextWatcher removeTheTeltevikTextWatcher() {
		return mTeltevikEditTextAndTextViewerCommonPart.removeTheTeltevikTextWatcher();
	}

	/**
	 * Writes the flag straight onto the common part.
	 */
	public void setDoNotShowIcons(boolean dontShow) {
		mTeltevikEditTextAndTextViewerCommonPart.mDoNotShowIcons = dontShow;
	}

	/**
	 * Field initializers run after super() but before the constructor body, so the value init
	 * reads from XML is not overwritten; setUseSmallIcons can change it later.
	 */
	public boolean mUseSmallIcons = false;

	/**
	 * Sets whether the small icons are used
	 * 
	 */
	public void setUseSmallIcons(boolean use) {
		this.mUseSmallIcons = use;
	}

}
