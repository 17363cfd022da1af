/*
 * Checks the library's start-up contract under Robolectric. A null context is refused, leaves
 * isInit false, and makes other calls throw IllegalStateException. After
 * TestSupport.initAndLoadKeywords, the bundled keywords version 6.1 is parsed, "good morning"
 * resolves to icon 104, and that icon's drawable decodes with a positive width. A second init must
 * leave the parser object it built untouched.
 */
package com.teltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup.LayoutParams;

import com.teltevik.data.JsonParser;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Teltevik.init sets everything up once and the bundled keywords load. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initLoadsBundledKeywordsOnceAndRefusesNullContext() throws Exception {
        try {
            Teltevik.init(null);
            fail("init(null) must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // A refused init must not set the initialised flag, or the encodeMessage call below would
        // not throw.
        assertFalse(Teltevik.isInit());
        try {
            Teltevik.encodeMessage(null);
            fail("calls before init must be refused");
        } catch (IllegalStateException expected) {
        }

        TestSupport.initAndLoadKeywords();
        JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
        assertEquals("6.1", parser.getKeywordsVersion());
        Phrase phrase = parser.getPhraseByName("good morning");
        assertEquals("morning", phrase.getPartToReplace());
        assertEquals(104, phrase.icons[0].id);
        // Both sizes are WRAP_CONTENT, so the positive intrinsic width checked below comes from
        // the icon file itself.
        Drawable drawable = TeltevikDrawablesCache.getDrawable(phrase.icons[0].getFileName(),
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, "test");
        assertNotNull(drawable);
        assertTrue(drawable.getIntrinsicWidth() > 0);

        // A second call, even with a null context, is ignored and keeps the loaded keywords.
        Teltevik.init(null);
        // Idling runs any work a second init could have queued before the parser identity is
        // compared.
        TestSupport.idle();
        assertTrue(Teltevik.isInit());
        // assertSame rather than assertEquals, because a reload would yield a new JsonParser even
        // with equal content.
        assertSame(parser, TeltevikPhraseReplacementData.getDataParser());
    }
}
