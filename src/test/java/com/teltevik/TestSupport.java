package com.teltevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltevik.data.TeltevikPhraseReplacementData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the library as a host app does and lets its background work finish. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs what the main looper and every background looper have queued. */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the parser's keywords version is the given one; fails after ten seconds. */
    public static void waitForKeywords(String version) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!version.equals(TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("keywords " + version + " did not load");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** Teltevik.init on the Robolectric application, then waits for the bundled keywords. */
    public static void initAndLoadKeywords() throws InterruptedException {
        Teltevik.init(RuntimeEnvironment.getApplication());
        waitForKeywords("6.1");
    }
}
