/*
 * Robolectric tests of how the suggestion mode and tutorial settings in the shared
 * TeltevikPrivateConfig instance change what typing does in a TeltevikEditText. TestSupport places
 * the field on screen and types into it. After each typed piece, the tests check the newest popup,
 * the icon spans and the tutorial counter in TutorialsData. Because the config is a single shared
 * instance, each test first sets every field it relies on. Changing the mode between typed pieces
 * shows that the mode in force when text arrives decides the outcome.
 */
package com.teltevik;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.SuggestionMode;
import com.teltevik.data.TutorialsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The auto suggestion modes and the contextual tutorial act on the phrase under the caret. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoModesAndTutorialTest {

    private TeltevikEditText editText;
    private TeltevikPrivateConfig config;

    @Before
    public void setUp() throws Exception {
        editText = TestSupport.editTextOnScreen();
        // One instance serves every test, so values set by an earlier test persist.
        config = TeltevikPrivateConfig.getInstance();
    }

    private void type(String text) {
        TestSupport.type(editText, text);
    }

    private TeltevikImageSpan[] icons() {
        return editText.getText().getSpans(0, editText.length(), TeltevikImageSpan.class);
    }

    @Test
    public void eachModeActsOnTheTypedPhraseUnderTheCaret() {
        // With the tutorial off, its popup cannot become the newest popup that the checks below
        // inspect.
        config.useEditTextTutorial = false;

        config.suggestionMode = SuggestionMode.Manual;
        type("I am happy");
        // In Manual mode, typing neither opens a popup nor inserts icons.
        assertNull(TestSupport.latestPopup());
        assertEquals(0, icons().length);

        config.suggestionMode = SuggestionMode.AutoDisplaySuggestions;
        type(" sad");
        PopupWindow popup = TestSupport.latestPopup();
        assertTrue(popup.isShowing());
        // The suggestions popup for "sad" holds two children in its tracks view.
        assertEquals(2, ((ViewGroup) popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks)).getChildCount());
        assertEquals(0, icons().length);

        config.suggestionMode = SuggestionMode.AutoReplacePhrases;
        type(" lol");
        assertFalse(popup.isShowing());
        // The newest popup is still the "sad" one, now closed, so replacing "lol" opened no new
        // popup.
        assertSame(popup, TestSupport.latestPopup());
        assertEquals(1, icons().length);
        assertEquals(106, icons()[0].icon.id); // the first icon of "lol", over 15..18
        assertEquals(15, editText.getText().getSpanStart(icons()[0]));
    }

    @Test
    public void tutorialShowsOncePerNewPhraseAndATapInItsEllipseOpensTheSuggestions() {
        config.useEditTextTutorial = true;
        config.suggestionMode = SuggestionMode.Manual;
        config.numberOfWordsRequiredToShowTutorialAgain = 1; // any new word may show it again
        TutorialsData.setTimesUserClickedOnSuggestions(0); // the other test's popups count in the same store

        type("I am happy");
        PopupWindow tutorial = TestSupport.latestPopup();
        assertTrue(tutorial instanceof TeltevikTutorialPopupWindow);
        assertTrue(tutorial.isShowing());
        // The first phrase opens the tutorial and raises the counter to 1.
        assertEquals(1, TutorialsData.timesShowedEditTextTutorial());

        // A tap on the top middle of "happy" (5..10), inside the highlighted ellipse (screen coordinates).
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        Point start = editText.getPointOfPositionInText(5, true);
        Point end = editText.getPointOfPositionInText(10, false);
        // The x midway between the points for positions 5 and 10, at the y of position 5. Adding
        // the view's screen location turns text coordinates into screen coordinates.
        float x = location[0] + (start.x + end.x) / 2f;
        float y = location[1] + start.y;
        View tutorialView = tutorial.getContentView();
        long t = SystemClock.uptimeMillis();
        // The touch goes to the tutorial's content view, which lies over the text.
        tutorialView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tutorialView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock past the double-tap timeout lets any tap handling that waits for a
        // possible second tap run before the checks.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        assertFalse(tutorial.isShowing());
        PopupWindow suggestions = TestSupport.latestPopup();
        assertNotSame(tutorial, suggestions);
        assertTrue(suggestions.isShowing());

        type(" happy");
        // "happy" again is not a new phrase, so no tutorial opens and the suggestions popup
        // remains the newest.
        assertSame(suggestions, TestSupport.latestPopup());
        assertFalse(tutorial.isShowing());
        assertEquals(1, TutorialsData.timesShowedEditTextTutorial());

        type(" sad");
        // "sad" is a new word and the threshold is 1, so the same tutorial popup shows again and
        // the counter reaches 2.
        assertTrue(tutorial.isShowing());
        assertEquals(2, TutorialsData.timesShowedEditTextTutorial());
    }

    @Test
    public void phrasesStayMarkedWhenTheTutorialCannotShowOutsideAnActivity() {
        config.useEditTextTutorial = true;
        config.suggestionMode = SuggestionMode.Manual;
        Activity activity = (Activity) editText.getContext();
        // Wrapping the activity in a ContextThemeWrapper gives the field a context that is not an
        // Activity, which the test name ties to the tutorial being unable to show.
        editText = new TeltevikEditText(new ContextThemeWrapper(activity, activity.getTheme()));
        activity.setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TestSupport.idle();
        editText.requestFocus();

        type("I am happy");
        type(" sad");
        // Both phrases still get word markers even though no tutorial appeared.
        assertEquals(2, editText.getText().getSpans(0, editText.length(), TeltevikWordMarkerSpan.class).length);
    }
}
