package com.teltevik;

import android.text.TextWatcher;

/**
 * Marks the SDK's own text watcher, so the widgets can tell it from the host app's watchers and
 * keep at most one attached.
 */
public interface ITeltevikTextWatcher extends TextWatcher {
}
