/*
 * Sends messages through the encode and decode path. A TeltevikEditText gets icons inserted over
 * phrases, and Teltevik.encodeMessage turns its spans into a String. A TeltevikTextView or
 * Teltevik.decodeMessage then rebuilds the text and its TeltevikImageSpans from that String. Tests
 * change fields of the shared TeltevikPrivateConfig singleton, so the @After method puts back the
 * values the other tests expect. The last test taps a decoded icon and waits for the info popup to
 * close itself.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import com.teltevik.data.JsonParser;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPrivateConfig.IconEncodingMethod;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Sending and receiving messages with icons, and the icon info popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

    /**
     * "happy" is at 5..10 and "good morning" at 12..24, with "morning" at 17..24; these offsets
     * give ICONS.
     */
    private static final String PLAIN = "I am happy, good morning to you";
    /**
     * Icon 104 sits on 17-24, only "morning", although typeWithIcons covers the whole 12..24 of
     * "good morning".
     */
    private static final String ICONS = "102@5-10 104@17-24 ";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.initAndLoadKeywords();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void restoreEncoding() {
        // The config singleton outlives a test, so a failing test would otherwise leave Url or
        // ViralLink encoding, or other switched flags, for the next one.
        TeltevikPrivateConfig.getInstance().iconEncodingMethod = IconEncodingMethod.Invisible;
        TeltevikPrivateConfig.getInstance().shouldAutoReplaceEmoticonsInTextView = true;
        TeltevikPrivateConfig.getInstance().encodeEmojisWithEmojiUnicode = true;
    }

    /** Types PLAIN and covers "happy" with icon 102 and "good morning" with icon 104, as a pick does. */
    private TeltevikEditText typeWithIcons() {
        JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
        TeltevikEditText edit = new TeltevikEditText(activity);
        edit.setText(PLAIN);
        // h is 5, so icon 102 covers 5..10, as in ICONS.
        int h = PLAIN.indexOf("happy");
        edit.insetTextCoveredWithIcon(parser.getIconById(102), h, h + 5, parser.getPhraseByName("happy"), parser, false);
        // g is 12, so 12..24 is passed, yet the span ends up on 17..24 only.
        int g = PLAIN.indexOf("good morning");
        edit.insetTextCoveredWithIcon(parser.getIconById(104), g, g + 12, parser.getPhraseByName("good morning"), parser, false);
        return edit;
    }

    /** The icons on the text as "id@start-end ". */
    private static String icons(CharSequence text) {
        // The expected strings list icons in the order getSpans returns them.
        Editable e = (Editable) text;
        StringBuilder b = new StringBuilder();
        for (TeltevikImageSpan s : e.getSpans(0, e.length(), TeltevikImageSpan.class)) {
            b.append(s.icon.id).append('@').append(e.getSpanStart(s)).append('-').append(e.getSpanEnd(s)).append(' ');
        }
        return b.toString();
    }

    @Test
    public void iconsRoundTripInEveryEncoding() {
        TeltevikEditText edit = typeWithIcons();
        assertEquals(ICONS, icons(edit.getText()));
        // Every IconEncodingMethod value must round trip, so a value added to the enum is tested
        // too.
        for (IconEncodingMethod method : IconEncodingMethod.values()) {
            TeltevikPrivateConfig.getInstance().iconEncodingMethod = method;
            String sent = Teltevik.encodeMessage(edit.getText());
            // The encoded form has to differ from the plain text, or it could not carry the icons.
            assertNotEquals(PLAIN, sent);
            TeltevikTextView view = new TeltevikTextView(activity);
            view.setText(sent);
            assertEquals(method.name(), PLAIN, view.getText().toString());
            assertEquals(method.name(), ICONS, icons(view.getText()));
            if (method == IconEncodingMethod.Url) {
                assertTrue(sent.startsWith(PLAIN + "\uFEFF\uFEFF"));
                assertEquals(PLAIN, Teltevik.getOriginalString(activity, sent));
            }
            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
            // The viral message plus URL appears in the sent text for ViralLink and for no other
            // method.
            assertEquals(method == IconEncodingMethod.ViralLink, sent.contains(config.viralMessage + config.viralUrl));
        }
    }

    @Test
    public void phraseWhosePartIsNotItsFirstWordIsSentWholeAtTheEnd() {
        JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
        TeltevikEditText edit = new TeltevikEditText(activity);
        edit.setText("say good morning");
        // Offsets 4..16 cover "good morning"; after the round trip the icon sits on 9..16,
        // "morning", while its phrase is still the whole name.
        edit.insetTextCoveredWithIcon(parser.getIconById(104), 4, 16, parser.getPhraseByName("good morning"), parser, false);
        // decodeMessage yields an Editable directly, with no view involved.
        Editable decoded = Teltevik.decodeMessage(Teltevik.encodeMessage(edit.getText()), null, false);
        assertEquals("104@9-16 ", icons(decoded));
        assertEquals("good morning", decoded.getSpans(0, decoded.length(), TeltevikImageSpan.class)[0].phrase.getName());
    }

    @Test
    public void iconsThatArriveAsEmojiShowTheirPhraseAndKeepTheIconsAfterThem() {
        JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
        TeltevikEditText edit = new TeltevikEditText(activity);
        activity.setContentView(edit);
        edit.setText("smile smile to you");
        // One icon 1001 over each "smile": 0..5 and 6..11.
        for (int start : new int[] { 0, 6 }) {
            edit.insetTextCoveredWithIcon(parser.getIconById(1001), start, start + 5, parser.getPhraseByName("smile"), parser, false);
        }
        // With this off, the sent text still holds the word "smile", which the replace below swaps
        // for the emoji.
        TeltevikPrivateConfig.getInstance().encodeEmojisWithEmojiUnicode = false;
        // As a sender that writes the icon's emoji as its text sends it.
        String sent = Teltevik.encodeMessage(edit.getText()).replace("smile", "\uD83D\uDE00");
        // Decoding must turn each emoji back into "smile" and keep both icon spans at their
        // offsets.
        Editable decoded = Teltevik.decodeMessage(sent, null, false);
        assertEquals("smile smile to you", decoded.toString());
        assertEquals("1001@0-5 1001@6-11 ", icons(decoded));
    }

    @Test
    public void emoticonShortcutsAreSentAsIconsOnlyWhenAutoReplaceIsOn() {
        // Runs once with auto replace on and once off; the @After method turns it back on.
        for (boolean on : new boolean[] { true, false }) {
            TeltevikPrivateConfig.getInstance().shouldAutoReplaceEmoticonsInTextView = on;
            TeltevikEditText edit = new TeltevikEditText(activity);
            edit.setText("nice :)");
            String sent = Teltevik.encodeMessage(edit.getText());
            // ":)" at 5..7 becomes icon 101 only when on; when off, the sent text equals the
            // input.
            assertEquals(on ? "101@5-7 " : "", icons(Teltevik.decodeMessage(sent, null, false)));
            assertEquals(on, !sent.equals("nice :)"));
        }
    }

    @Test
    public void malformedSequencesDecodeToTextWithoutIcons() {
        String[] malformed = {
                "a \u2062\u2061\u2061 b", // truncated id: the prefix asks for two chunks
                "x \u2061\u2061\u2062\u2063\u2060happy\u2060 y", // the phrase end delimiter is missing
                "x \u2061\u2061\u2062\u2063happy y" }; // no delimiters at all
        // Each malformed input must come back unchanged, hidden characters included, with no icon
        // span.
        for (String text : malformed) {
            Editable decoded = Teltevik.decodeMessage(text, null, false);
            assertEquals(text, decoded.toString());
            assertEquals("", icons(decoded));
        }
    }

    @Test
    public void tapOnIconShowsInfoPopupThatClosesItself() {
        String sent = Teltevik.encodeMessage(typeWithIcons().getText());
        TeltevikTextView view = new TeltevikTextView(activity);
        activity.setContentView(view);
        view.setText(sent);
        // Idling lets the view lay out, so getLayout below is not null.
        shadowOf(activity.getMainLooper()).idle();

        Layout layout = view.getLayout();
        // 17 + 3 = 20, inside "morning" (17..24), so the tap lands on icon 104.
        int offset = PLAIN.indexOf("morning") + 3;
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting past the double-tap timeout lets the up be handled as a single tap.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);

        PopupWindow popup = TestSupport.latestPopup();
        assertTrue(popup.isShowing());
        ArrayList<View> items = new ArrayList<>();
        // Exactly one view in the popup shows text containing "morning".
        popup.getContentView().findViewsWithText(items, "morning", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());
        // Only the passing of popupDismissDelay on the clock closes the popup here; nothing else
        // touches it.
        ShadowLooper.idleMainLooper(TeltevikPrivateConfig.getInstance().popupDismissDelay, TimeUnit.MILLISECONDS);
        assertFalse(popup.isShowing());
    }
}
