/*
 * Checks the rules behind loading keywords and syncing by calling three static entry points:
 * Utils.compareVersionStrings, TeltevikPhraseReplacementData.parseData and
 * TeltevikServiceUtils.performSync. Parsing is fed either a JSON string as a stream or an empty
 * file in the keywords directory. The sync test must run init and load the bundled keywords first.
 * It then changes flags on the shared TeltevikPrivateConfig singleton between calls, so the order
 * of its steps matters.
 */
package com.teltevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlarmManager;
import android.content.Context;

import com.teltevik.TestSupport;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

/** The rules that loading keywords and syncing rest on: versions, keywords parsing, when to sync. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void versionsCompareByNumberAndBadOnesAreRefused() {
        // Parts compare as numbers, so 9 < 10 gives -1, where a plain string comparison would put
        // "6.9" after "6.10".
        assertEquals(-1, Utils.compareVersionStrings("6.9", "6.10").result);
        assertEquals(0, Utils.compareVersionStrings("6.1", "6.1").result);
        // The versions differ in their first number (3 against 2), and this case expects
        // depthOfChange 0.
        VersionComparisonResult major = Utils.compareVersionStrings("3.0", "2.19");
        assertEquals(1, major.result);
        assertEquals(0, major.depthOfChange);
        try {
            Utils.compareVersionStrings("6.x", "6.1");
            fail("a version that is not numbers must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void keywordsThatDoNotParseLeaveAnEmptyParserAndBadEntriesAreSkipped() throws Exception {
        // Unparseable input does not throw; it gives a parser whose version reads "0.0".
        assertEquals("0.0", parse("{not json").getKeywordsVersion());
        // With a null version, the phrase from this otherwise valid input is not found.
        assertNull(parse("{\"version\":null,\"phrasesToIcons\":{\"happy\":{\"\":[101]}},\"iconFamilies\":{\"f\":[101]}}")
                .getPhraseByName("happy"));

        JsonParser parser = parse("{\"version\":\"7.0\",\"phrasesToIcons\":{\"so happy\":{\"sad\":[101]},"
                + "\"happy\":{\"\":[101]}},\"iconFamilies\":{\"f\":[101,102]},\"lockedIcons\":[102]}");
        assertEquals("7.0", parser.getKeywordsVersion());
        assertNull(parser.getPhraseByName("so happy")); // its part to replace is not in it
        assertEquals(101, parser.getPhraseByName("happy").icons[0].id);
        // Only ids listed under lockedIcons are locked, so 102 is and 101 is not.
        assertTrue(parser.getIconById(102).isLocked());
        assertFalse(parser.getIconById(101).isLocked());

        // An empty stored keywords file leaves the empty parser too.
        TeltevikStorageManager storage = TeltevikStorageManager.getInstance(RuntimeEnvironment.getApplication());
        // createNewFile is true only if the file did not exist yet, and it leaves the file zero
        // bytes long.
        assertTrue(new File(storage.getKeywordsDir(), "keywords").createNewFile());
        // With storage and no stream, parseData reads the stored keywords file.
        assertEquals("0.0", TeltevikPhraseReplacementData.parseData(false, storage, null).getKeywordsVersion());
    }

    @Test
    public void syncRunsWhenForcedOrDueAndWaitsAfterARecentOneOffWifi() throws Exception {
        TestSupport.initAndLoadKeywords();
        Context app = RuntimeEnvironment.getApplication();
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

        // A sync that just succeeded is not due.
        TeltevikServiceUtils.setLastSuccessfulUpdate(app, System.currentTimeMillis());
        assertFalse(TeltevikServiceUtils.performSync(app));
        config.forceUpdate = true;
        assertTrue(TeltevikServiceUtils.performSync(app));
        config.forceUpdate = false;

        // Past half a day a sync is due, unless data usage is restricted, which waits a whole day.
        TeltevikServiceUtils.setLastSuccessfulUpdate(app, System.currentTimeMillis() - AlarmManager.INTERVAL_DAY + 60000);
        // INTERVAL_DAY minus 60000 ms puts the last sync one minute short of a day ago, which is
        // past half a day but under a whole day.
        assertTrue(TeltevikServiceUtils.performSync(app));
        config.restrictDataUsage = true;
        assertFalse(TeltevikServiceUtils.performSync(app));
    }

    private static JsonParser parse(String json) throws Exception {
        // No storage manager is passed, so only the given UTF-8 bytes are parsed.
        return TeltevikPhraseReplacementData.parseData(false, null, new ByteArrayInputStream(json.getBytes("UTF-8")));
    }
}
