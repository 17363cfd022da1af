package com.teltevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.net.URI;

import standin.StandInServer;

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

    /** After init and the bundled keywords, a focused TeltevikEditText laid out in an Activity. */
    public static TeltevikEditText editTextOnScreen() throws InterruptedException {
        initAndLoadKeywords();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TeltevikEditText editText = new TeltevikEditText(activity);
        activity.setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle();
        editText.requestFocus();
        return editText;
    }

    /** Types as the keyboard does, leaving the caret at the end of the typed text. */
    public static void type(TeltevikEditText editText, String text) {
        editText.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    /**
     * After init: the stand-in server on the port that the settings point the servers at. Another
     * test class may hold the port for a while.
     */
    public static StandInServer startServer(File data) throws Exception {
        int port = URI.create(TeltevikPrivateConfig.getInstance().baseApiUrl).getPort();
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return StandInServer.start(data, port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
