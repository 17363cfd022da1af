package com.teltevik;

import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A text widget that TeltevikEditTextAndTextViewCommonPart serves: it reaches the widget's super
 * implementations of the methods the widget overrides, and adds or removes the SDK's text watcher.
 */
interface ITeltevikTextEditor {
	boolean callSuperOnTextContextMenuItem(int id);

	boolean callSuperOnTouchEvent(MotionEvent event);

	boolean callSuperDispatchKeyEventPreIme(KeyEvent event);

	void callSuperSetSelection(int start, int stop);

	void callSuperSetSelection(int index);

	void callSuperExtendSelection(int index);

	void callSuperSelectAll();

	void callSuperRemoveTextChangedListener(TextWatcher watcher);

	void callSuperAddTextChangedListener(TextWatcher watcher);

	ITeltevikTextWatcher addTheTeltevikTextWatcher();

	ITeltevikTextWatcher removeTheTeltevikTextWatcher();
}
