package com.teltevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup.LayoutParams;

import com.teltevik.TeltevikTextView;
import com.teltevik.TestSupport;
import com.teltevik.data.TeltevikDrawablesCache;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/** The backend sync stores new configuration, keywords and icons and the app swaps them in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackendSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void syncSwapsInNewKeywordsIconsAndConfig() throws Exception {
        data = tmp.newFolder();
        File assets = new File(data, "assets");
        assets.mkdirs();
        Files.write(new File(assets, "301.png").toPath(), asset("141.png"));
        String bundled = new String(asset("keywords.json"), StandardCharsets.UTF_8);
        write("keywords.json", newKeywords(bundled, "6.2", "rocket", 301));
        write("configuration.json", "{\"version\":\"2.0\",\"backendSyncRequestInterval\":0,\"forceUpdate\":true}");
        TestSupport.initAndLoadKeywords();
        server = TestSupport.startServer(data);
        assertNull(TeltevikPhraseReplacementData.getDataParser().getPhraseByName("rocket"));

        // Setting text on a Teltevik view requests the sync; the service stores what it fetched.
        new TeltevikTextView(app).setText("hello");
        runStartedService();
        TestSupport.waitForKeywords("6.2");
        assertEquals(301, TeltevikPhraseReplacementData.getDataParser().getPhraseByName("rocket").icons[0].id);
        assertNotNull(TeltevikDrawablesCache.getDrawable("301.png", LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true, "sync"));
        assertEquals("2.0", TeltevikPrivateConfig.getInstance().version);
        SharedPreferences prefs = app.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String assetsVersion = prefs.getString(TeltevikServiceUtils.KEY_ASSETS_VERSION, null);
        assertNotNull(assetsVersion);

        // The new config (no request interval, forced update) lets the next request through;
        // the server answers 304 and nothing is downloaded again.
        File keywordsDir = new File(app.getFilesDir(), TeltevikServiceUtils.KEYWORDS_DIR);
        File[] stored = {new File(keywordsDir, "keywords"), new File(keywordsDir, "config"),
                new File(app.getFilesDir(), TeltevikServiceUtils.ASSETS_DIR + "/301.png")};
        for (File f : stored) {
            assertTrue(f.setLastModified(1000000L));
        }
        new TeltevikTextView(app).setText("hello again");
        runStartedService();
        for (File f : stored) {
            assertEquals(f.getName(), 1000000L, f.lastModified());
        }

        // Error path, started by the alarm: an icon whose MD5 does not match is not kept, and
        // the keywords that name it are held back.
        Files.write(new File(assets, "302.png").toPath(), asset("142.png"));
        write("assets.json", "{\"version\":\"9\",\"files\":[{\"name\":\"302.png\",\"md5\":\"00000000000000000000000000000000\"}]}");
        write("keywords.json", newKeywords(bundled, "6.3", "comet", 302));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestSupport.idle();
        runStartedService();
        assertFalse(new File(app.getFilesDir(), TeltevikServiceUtils.ASSETS_DIR + "/302.png").exists());
        assertEquals(assetsVersion, prefs.getString(TeltevikServiceUtils.KEY_ASSETS_VERSION, null));
        assertEquals("6.2", prefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, null));
    }

    /** Runs the sync service that was started the way the platform does and waits for its work. */
    private void runStartedService() {
        TestSupport.idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("no sync was started", started);
        } while (!TeltevikIntentService.class.getName().equals(started.getComponent().getClassName()));
        // The wake lock taken for the request holds until the service has done its work.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(TeltevikIntentService.class, started).create().startCommand(0, 1);
        TestSupport.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The bundled keywords under a new version with one more phrase for a new icon. */
    private static String newKeywords(String bundled, String version, String phrase, int icon) {
        return bundled.replace("\"version\":\"6.1\"", "\"version\":\"" + version + "\"")
                .replace("\"phrasesToIcons\":{", "\"phrasesToIcons\":{\"" + phrase + "\":{\"\":[" + icon + "]},")
                .replace("\"iconFamilies\":{", "\"iconFamilies\":{\"new\":[" + icon + "],");
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream is = app.getAssets().open("teltevik/" + name)) {
            return is.readAllBytes();
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
