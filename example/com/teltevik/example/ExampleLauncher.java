package com.teltevik.example;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltevik.R;
import com.teltevik.TeltevikImageSpan;
import com.teltevik.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the example under Robolectric, the host here: shows ChatActivity, sets a message in its
 * edit text, taps its phrase, picks the first suggested icon, sends the message and prints the
 * conversation.
 * Started by: mvn -B -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TestSupport.waitForKeywords("6.1");

        String typed = "happy birthday";
        chat.editText.setText(typed);
        chat.editText.setSelection(typed.length());
        TestSupport.idle();
        System.out.println("message: " + chat.editText.getText());

        // A tap on "happy" (at a point that the text's layout maps into it), confirmed as a
        // single tap once the double-tap time has passed.
        Layout layout = chat.editText.getLayout();
        int x = 0;
        while (layout.getOffsetForHorizontal(0, x) > "happy".length()) {
            x++;
        }
        x += chat.editText.getTotalPaddingLeft();
        float y = chat.editText.getTotalPaddingTop() + layout.getLineBottom(0) / 2f;
        long down = SystemClock.uptimeMillis();
        chat.editText.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        chat.editText.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);

        PopupWindow popup = TestSupport.latestPopup();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("the suggestions popup did not open");
        }
        ViewGroup icons = popup.getContentView().findViewById(R.id.teltevik_quickaction_tracks);
        System.out.println("suggestions popup: " + icons.getChildCount() + " icons");
        icons.getChildAt(0).performClick();
        TestSupport.idle();

        chat.send.performClick();
        TestSupport.idle();

        CharSequence shown = chat.conversation.getText();
        System.out.println("conversation text: " + shown);
        Spanned spanned = (Spanned) shown;
        for (TeltevikImageSpan span : spanned.getSpans(0, spanned.length(), TeltevikImageSpan.class)) {
            System.out.println("icon " + span.icon.id + " over \""
                    + shown.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)) + "\"");
        }
    }
}
