/*
 * Tests the suggestion flow in a laid-out, focused TeltevikEditText. Typing through the input
 * connection marks known phrases with TeltevikSuggestionSpan and TeltevikWordMarkerSpan. A single
 * tap inside a mark opens a PopupWindow of the phrase's icons, and clicking one covers the phrase
 * with a TeltevikImageSpan. Tapping a covered phrase adds a "revert to text" item that removes the
 * image and restores the mark. spanOver finds spans by exact bounds, so each check pins the
 * offsets.
 */
package com.teltevik;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltevik.data.ParseKeywordsFileTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

/** Marks on typed phrases; a tap opens the suggestions popup; a pick covers the phrase, "revert" uncovers it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own bitmap decoder reads the bundled icons
public class SuggestionsPopupTest {

    private TeltevikEditText editText;

    @Before
    public void setUp() throws Exception {
        editText = TestSupport.editTextOnScreen();
    }

    private void type(String text) {
        TestSupport.type(editText, text);
    }

    /** A single tap at a point that the text's own layout maps into start..end. */
    private void tap(int start, int end) {
        Layout layout = editText.getLayout();
        int line = layout.getLineForOffset(start);
        int x = 0;
        // Scans x from 0 to the first pixel whose offset falls in start..end; the assert ends the
        // scan at the view width with a failure instead of looping.
        while (layout.getOffsetForHorizontal(line, x) < start || layout.getOffsetForHorizontal(line, x) > end) {
            assertTrue("no point maps into " + start + ".." + end, ++x < editText.getWidth());
        }
        float px = x + editText.getTotalPaddingLeft();
        // Layout coordinates exclude padding, so total padding is added to reach view coordinates.
        float py = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + editText.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        editText.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        editText.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        // Idling past the double-tap timeout lets the single-tap handling run before the caller
        // looks for a popup.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    private static ViewGroup items(PopupWindow popup) {
        return (ViewGroup) popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
    }

    /**
     * getSpans also returns spans that merely overlap start..end, so only a span with exactly
     * these bounds is returned, else null.
     */
    private static <T> T spanOver(Spanned text, Class<T> type, int start, int end) {
        for (T span : text.getSpans(start, end, type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) return span;
        }
        return null;
    }

    @Test
    public void tapOffersThePhraseIconsPickCoversItAndRevertUncoversIt() {
        type("happy and good morning ");
        Spanned text = editText.getText();
        assertEquals("happy", spanOver(text, TeltevikSuggestionSpan.class, 0, 5).phrase.getName());
        // Only the part to replace of "good morning" is marked.
        assertEquals("good morning", spanOver(text, TeltevikSuggestionSpan.class, 15, 22).phrase.getName());
        assertNotNull(spanOver(text, TeltevikWordMarkerSpan.class, 15, 22));

        tap(0, 5);
        PopupWindow popup = TestSupport.latestPopup();
        assertTrue(popup.isShowing());
        assertEquals(3, items(popup).getChildCount()); // 101, 102, 103

        // Child 1 is the second icon, 102, as the assertion after the pick shows.
        items(popup).getChildAt(1).performClick();
        TestSupport.idle();
        assertFalse(popup.isShowing());
        assertEquals(102, spanOver(text, TeltevikImageSpan.class, 0, 5).icon.id);

        tap(0, 5);
        PopupWindow again = TestSupport.latestPopup();
        // A new tap builds a new popup instead of showing the dismissed one again.
        assertNotSame(popup, again);
        assertEquals(4, items(again).getChildCount()); // the three icons and "revert to text"

        // Child 3 follows the three icons and is the revert item.
        items(again).getChildAt(3).performClick();
        TestSupport.idle();
        assertFalse(again.isShowing());
        assertEquals(0, text.getSpans(0, text.length(), TeltevikImageSpan.class).length);
        // Revert leaves the text as typed and puts the word marker back over "happy".
        assertNotNull(spanOver(text, TeltevikWordMarkerSpan.class, 0, 5));
        assertEquals("happy and good morning ", text.toString());
    }

    @Test
    public void marksStayOnTheirPhraseAfterACharWhoseLowerCaseIsLonger() {
        type("\u0130zmir happy ");
        assertNotNull(spanOver(editText.getText(), TeltevikWordMarkerSpan.class, 6, 11));
    }

    @Test
    public void phraseWhoseIconsHaveNoDrawableShowsNoPopup() throws Exception {
        // Keywords parsed and swapped in as the sync does; icon 901 has no picture anywhere.
        String json = "{\"version\":\"6.2\",\"phrasesToIcons\":{\"ghost\":{\"\":[901]}},\"iconFamilies\":{\"ghosts\":[901]}}";
        // The task parses on background work; waitForKeywords idles until the parser reports 6.2.
        new ParseKeywordsFileTask(null, new ByteArrayInputStream(json.getBytes("UTF-8")), true).execute();
        TestSupport.waitForKeywords("6.2");
        try {
            type("ghost ");
            assertNotNull(spanOver(editText.getText(), TeltevikSuggestionSpan.class, 0, 5));
            // Reading the latest popup before the tap lets assertSame show that the tap made no
            // new one.
            PopupWindow before = TestSupport.latestPopup();
            tap(0, 5);
            assertSame(before, TestSupport.latestPopup());
        } finally {
            // Runs even when an assertion fails, so the parser goes back to the bundled 6.1
            // keywords.
            new ParseKeywordsFileTask(null, RuntimeEnvironment.getApplication().getAssets().open("teltevik/keywords.json"), true).execute();
            TestSupport.waitForKeywords("6.1");
        }
    }
}
