/*
 * A single long Robolectric test drives the emoticons keyboard popup that a button opens for a
 * TeltevikEditText. It covers opening and closing, table layout, taps, swipes between tables and
 * families, tabs, the Recent list, locked icons before and after purchase, backspace, back and
 * small icons. open stores the popup's content view in mContent, and every touch helper works in
 * that view's coordinates. open therefore has to run before the helpers. Cell positions come from
 * the size of the first TableRow found. Each gesture is dispatched as MotionEvents and followed by
 * looper idling, so posted work has run before the next assertion.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableRow;

import com.teltevik.data.TeltevikPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import billing.BillingForTests;

/** The emoticons keyboard opened from its button, and locked icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's own bitmap decoder reads the bundled icons
public class EmoticonsKeyboardTest {

    /**
     * Content view of the most recently opened popup. open sets it, and tabs, cellCentre, viewAt
     * and touch read it.
     */
    private View mContent;
    /**
     * Index 0 counts onShow calls and index 1 counts onHide calls from the keyboard listener.
     */
    private final int[] mShown = new int[2];

    @Test
    public void buttonOpensKeyboardThatInsertsPickedIconsAndKeepsLockedOnesOut() throws Exception {
        TestSupport.initAndLoadKeywords();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TeltevikEditText editText = new TeltevikEditText(activity);
        ImageView button = new ImageView(activity);
        root.addView(editText);
        root.addView(button);
        activity.setContentView(root);
        // The button is tied to the field and to root. Root's bottom padding grows while the popup
        // is open and returns to 0 when it closes.
        Teltevik.makeButtonTeltevikEmoticonsButton(button, root, editText, new Teltevik.OnTeltevikEmoticonsKeyboardListener() {
            public void onShow() { mShown[0]++; }
            public void onHide() { mShown[1]++; }
        }, true);

        PopupWindow popup = open(button);
        assertEquals(1, mShown[0]);
        assertTrue(root.getPaddingBottom() > 0);
        assertEquals(3, tabs().getChildCount()); // Recent, Smileys, Food
        // The page's table fits it: every cell whole, the rows of one height.
        TableRow first = firstTableRow(mContent.findViewById(R.id.teltevik_ebp_icon_categories_pager));
        ViewGroup table = (ViewGroup) first.getParent();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // A 1 px tolerance absorbs rounding when the table's height is divided among its rows.
            assertTrue(Math.abs(row.getHeight() - first.getHeight()) <= 1 && row.getBottom() <= table.getHeight());
            assertTrue(row.getChildAt(row.getChildCount() - 1).getRight() <= row.getWidth());
        }
        // Recent is empty, so the popup opens on Smileys; its first family is "smileys" (101-130).
        tap(0, 0);
        assertEquals("happy ", editText.getText().toString());
        // A left swipe pages to the family's second table (129, 130), an upward one to "hearts".
        swipe(-150, 0);
        // After the left swipe, cell (0,0) is the second table's first icon, 129.
        tap(0, 0);
        swipe(0, -120);
        // After the upward swipe, the "hearts" family's first icon is 141.
        tap(0, 0);
        assertEquals("happy sad love ", editText.getText().toString());
        // iconIds lists the spans in text order.
        assertEquals(Arrays.asList(101, 129, 141), iconIds(editText));

        // The button closes the popup; it opens again where it was left.
        button.performClick();
        // Lets the close triggered by the click finish.
        idle(0);
        assertFalse(popup.isShowing());
        assertEquals(0, root.getPaddingBottom());
        open(button);
        // The reopened popup is still on "hearts", so this adds 141.
        tap(0, 0);
        // Two tabs touched one right after the other, once the strip has been still a while, are
        // each selected; Recent lists the newest pick first.
        idle(1000);
        // Unlike performClick, touchTab sends real touch events, which the scrolling strip may
        // intercept.
        touchTab(2);
        assertTrue(tabs().getChildAt(2).isSelected());
        touchTab(0);
        assertTrue(tabs().getChildAt(0).isSelected());
        tap(0, 1);
        tap(0, 2);
        // Recent shows 141, 129, 101, newest first. The second pick of 141 does not add a second
        // cell, so columns 1 and 2 are 129 and 101.
        tap(0, 0);
        assertEquals(Arrays.asList(101, 129, 141, 141, 129, 101, 141), iconIds(editText));

        // Returns true when a popup was closed and false when none is left. The hide count reaches
        // 2, one from the button and one from this call.
        assertTrue(Teltevik.closeAllOpenedPopups());
        assertEquals(2, mShown[1]);
        assertFalse(Teltevik.closeAllOpenedPopups());

        // Food tab, family "food": cell 8 is 209, locked and unpaid.
        popup = open(button);
        tabs().getChildAt(2).performClick();
        idle(0);
        // Row 1, column 1 is cell 8 when rows hold seven cells.
        View lock = viewAt(1, 1).findViewById(R.id.teltevik_ebp_emoticons_item_locked_icon);
        assertEquals(View.VISIBLE, lock.getVisibility());
        String before = editText.getText().toString();
        tap(1, 1);
        assertEquals(before, editText.getText().toString());
        // An unpaid tap inserts nothing and leaves the lock shown.
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The finally block resets the purchase even if an assertion fails, so 209 is unpaid again
        // afterwards.
        try {
            BillingForTests.setPurchased("209", true);
            tap(1, 1);
            assertEquals(before + "pizza ", editText.getText().toString());
            // The seven earlier icons occupy indexes 0..6, so pizza is at index 7.
            assertEquals(209, (int) iconIds(editText).get(7));
            assertEquals(View.GONE, lock.getVisibility());
        } finally {
            BillingForTests.setPurchased("209", false);
        }
        // The backspace button deletes; back closes the popup.
        View backspace = mContent.findViewById(R.id.teltevik_ebp_backspace_button);
        long t = SystemClock.uptimeMillis();
        // The coordinates are in the backspace view's own space, since the events go straight to
        // it.
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(0);
        // Only the trailing space after "pizza" is removed.
        assertEquals(before + "pizza", editText.getText().toString());
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertFalse(popup.isShowing());
        // The back key gives the third onHide call.
        assertEquals(3, mShown[1]);

        // With small icons the tables have rows of 9: the first row of "food" ends with 208, 209.
        TeltevikPrivateConfig.getInstance().useSmallerIconsInIconsOnDemendPopup = true;
        open(button);
        // With nine cells per row, column 7 of the first row is 208 and column 8 is 209.
        tap(0, 7);
        List<Integer> ids = iconIds(editText);
        assertEquals(208, (int) ids.get(ids.size() - 1));
    }

    private ViewGroup tabs() {
        // The indicator's first child is the row that holds one view per tab.
        return (ViewGroup) ((ViewGroup) mContent.findViewById(R.id.teltevik_ebp_icon_categories_pager_indicator)).getChildAt(0);
    }

    /** A tap delivered as touch events through the popup's view tree. */
    private void touchTab(int index) {
        int[] tab = new int[2], content = new int[2];
        tabs().getChildAt(index).getLocationInWindow(tab);
        mContent.getLocationInWindow(content);
        // Subtracting window positions gives content coordinates, and the 5 px inset lands inside
        // the tab.
        tapAt(tab[0] - content[0] + 5, tab[1] - content[1] + 5);
    }

    private PopupWindow open(View button) {
        button.performClick();
        idle(0);
        PopupWindow popup = TestSupport.latestPopup();
        assertTrue(popup.isShowing());
        mContent = popup.getContentView();
        return popup;
    }

    private static void idle(long ms) {
        TestSupport.idle();
        // Runs pending work, then advances the main looper by ms so delayed tasks due in that time
        // run.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static List<Integer> iconIds(TeltevikEditText editText) {
        Editable text = editText.getText();
        TeltevikImageSpan[] spans = text.getSpans(0, text.length(), TeltevikImageSpan.class);
        // Sorting by span start makes the list follow the text.
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        List<Integer> ids = new ArrayList<Integer>();
        for (TeltevikImageSpan span : spans) {
            ids.add(span.icon.id);
        }
        return ids;
    }

    /** The centre of an icon cell of the table in view, in content coordinates. */
    private float[] cellCentre(int row, int column) {
        View pager = mContent.findViewById(R.id.teltevik_ebp_icon_categories_pager);
        TableRow tableRow = firstTableRow(pager);
        float w = tableRow.getChildAt(0).getWidth(), h = tableRow.getHeight();
        // Assumes all cells share one width and height. For example, w = 60 and column 3 give
        // pager left + 210.
        return new float[] {pager.getLeft() + w * (column + 0.5f), pager.getTop() + h * (row + 0.5f)};
    }

    /**
     * Depth-first search that returns the first TableRow in child order, or null if there is none.
     */
    private static TableRow firstTableRow(View v) {
        if (v instanceof TableRow) {
            return (TableRow) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TableRow row = firstTableRow(((ViewGroup) v).getChildAt(i));
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The clickable view that a touch on the cell reaches. */
    private View viewAt(int row, int column) {
        float[] p = cellCentre(row, column);
        View v = mContent;
        float x = p[0], y = p[1];
        View hit = null;
        while (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A child's bounds are in its parent's scrolled space. A parent scrolled to x = 500
            // makes a point at 100 fall at 600 among its children.
            x += g.getScrollX();
            y += g.getScrollY();
            View next = null;
            // Later children are drawn on top, so they are checked first.
            for (int i = g.getChildCount() - 1; i >= 0 && next == null; i--) {
                View c = g.getChildAt(i);
                if (c.getVisibility() == View.VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                    next = c;
                }
            }
            if (next == null) {
                break;
            }
            x -= next.getLeft();
            y -= next.getTop();
            v = next;
            // The deepest clickable view wins, because each new hit replaces the last.
            if (v.isClickable()) {
                hit = v;
            }
        }
        return hit;
    }

    private void tap(int row, int column) {
        float[] p = cellCentre(row, column);
        tapAt(p[0], p[1]);
    }

    /** A down and an up at one point of the popup's content, then the loopers run. */
    private void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    private void swipe(float dx, float dy) {
        // The swipe starts at the centre of cell (1,3) and moves in six equal steps 10 ms apart. A
        // dx of -150 gives -25 per step, ending at 70 ms.
        float[] p = cellCentre(1, 3);
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, p[0], p[1]);
        for (int i = 1; i <= 6; i++) {
            touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, p[0] + dx * i / 6, p[1] + dy * i / 6);
        }
        touch(t, t + 70, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
        // 500 ms lets the paging animation settle before the next tap.
        idle(500);
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        mContent.dispatchTouchEvent(e);
        // The event goes back to MotionEvent's pool after dispatch.
        e.recycle();
    }
}
