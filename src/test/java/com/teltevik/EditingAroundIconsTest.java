package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikPhraseReplacementData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Backspace, cut, copy, paste and back around icons in a TeltevikEditText. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingAroundIconsTest {

    private Activity activity;
    private LinearLayout layout;
    private JsonParser parser;
    private Phrase happy;

    @Before
    public void setUp() throws Exception {
        // The keywords are loaded first, then the parser and the "happy" phrase are taken from
        // them for every test.
        TestSupport.initAndLoadKeywords();
        parser = TeltevikPhraseReplacementData.getDataParser();
        happy = parser.getPhraseByName("happy");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    private TeltevikEditText editText(String typed) {
        TeltevikEditText et = new TeltevikEditText(activity);
        layout.addView(et);
        // Lets the field attach and lay out before it takes focus and receives typing.
        TestSupport.idle();
        et.requestFocus();
        TestSupport.type(et, typed);
        return et;
    }

    /** "I am " then the icon 101 over "happy" at 5..10, followed by the space the widget appends. */
    private TeltevikEditText withIcon(boolean fromEmoticonsButton) {
        TeltevikEditText et = editText("I am ");
        et.insetTextCoveredWithIcon(happy.icons[0], 5, 5, happy, parser, fromEmoticonsButton);
        TestSupport.idle();
        assertEquals("I am happy ", et.getText().toString());
        assertEquals(5, et.getText().getSpanStart(images(et.getText())[0]));
        return et;
    }

    private static TeltevikImageSpan[] images(Editable text) {
        return text.getSpans(0, text.length(), TeltevikImageSpan.class);
    }

    private void press(int keyCode) {
        // Keys are sent through the decor view so they reach the focused field the way a window
        // delivers them.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        TestSupport.idle();
    }

    @Test
    public void backspaceAtTheEndOfAnIconRemovesTheWholeIcon() {
        // An icon from the emoticons keyboard goes with its text; the text before it stays.
        TeltevikEditText et = withIcon(true);
        // The caret at 10 sits just after the icon.
        et.setSelection(10);
        press(KeyEvent.KEYCODE_DEL);
        // The text before the icon and the appended space stay, which leaves two spaces, and the
        // caret returns to 5.
        assertEquals("I am  ", et.getText().toString());
        assertEquals(0, images(et.getText()).length);
        assertEquals(5, et.getSelectionStart());

        // An icon that covers the phrase the user typed gives the phrase back as marked text.
        layout.removeAllViews();
        et = withIcon(false);
        et.setSelection(10);
        press(KeyEvent.KEYCODE_DEL);
        Editable text = et.getText();
        assertEquals("I am happy ", text.toString());
        assertEquals(0, images(text).length);
        TeltevikWordMarkerSpan[] markers = text.getSpans(0, text.length(), TeltevikWordMarkerSpan.class);
        assertEquals(1, markers.length);
        assertEquals(5, text.getSpanStart(markers[0]));
        // The marker covers exactly the restored "happy", from 5 to 10.
        assertEquals(10, text.getSpanEnd(markers[0]));
    }

    @Test
    public void copyAndCutPutTheEncodedTextThatPastesBackAsTheIcon() {
        TeltevikEditText source = withIcon(false);
        // The selection reaches into the icon, so the whole icon is copied.
        source.setSelection(2, 7);
        assertTrue(source.onTextContextMenuItem(android.R.id.copy));
        TestSupport.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip starts with the plain "am " but is longer than "am happy", because it also
        // carries the icon's encoding.
        assertTrue(copied.startsWith("am ") && copied.length() > "am happy".length());
        // Copy leaves the field, its icon and its selection as they were.
        assertEquals("I am happy ", source.getText().toString());
        assertEquals(5, source.getText().getSpanStart(images(source.getText())[0]));
        assertEquals(2, source.getSelectionStart());
        assertEquals(7, source.getSelectionEnd());

        TeltevikEditText target = editText("");
        // An empty field receives the clipboard text.
        assertTrue(target.onTextContextMenuItem(android.R.id.paste));
        TestSupport.idle();
        Editable pasted = target.getText();
        assertEquals("am happy", pasted.toString());
        TeltevikImageSpan[] icons = images(pasted);
        assertEquals(1, icons.length);
        assertEquals(101, icons[0].icon.id);
        assertEquals("happy", icons[0].phrase.getName());
        assertEquals(3, pasted.getSpanStart(icons[0]));
        // "am " is 3 characters, so the rebuilt icon spans 3..8 and covers "happy".
        assertEquals(8, pasted.getSpanEnd(icons[0]));

        // Cut puts the same encoded text on the clipboard and removes the range.
        source.requestFocus();
        source.setSelection(2);
        source.extendSelection(10);
        // The selection must reach 10, the icon's end, so the cut takes the same whole-icon range
        // that the copy took.
        assertEquals(10, source.getSelectionEnd());
        assertTrue(source.onTextContextMenuItem(android.R.id.cut));
        TestSupport.idle();
        // Both operations encoded the range from 2 to the icon's end, so the clip text matches the
        // copy's.
        assertEquals(copied, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // "I " plus the trailing space remain.
        assertEquals("I  ", source.getText().toString());
        assertEquals(0, images(source.getText()).length);
    }

    @Test
    public void backClosesTheOpenSuggestionsPopupAndIsPassedOnWhenNoneIsOpen() {
        TeltevikEditText et = editText("so happy ");
        TeltevikSuggestionSpan[] spans = et.getText().getSpans(0, et.length(), TeltevikSuggestionSpan.class);
        // Opens the popup for the first suggestion span in "so happy ".
        et.displaySuggestions(spans[0], parser);
        PopupWindow popup = TestSupport.latestPopup();
        assertTrue(popup.isShowing());

        View decor = activity.getWindow().getDecorView();
        // While a popup is open, both halves of back are consumed and the popup closes.
        assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.isShowing());

        assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With nothing open, the key-up is not consumed, so back passes on to the window.
        assertFalse(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }
}
