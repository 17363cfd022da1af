/*
 * Sends analytics through the whole pipeline under Robolectric. AnalyticsReporter and Log.e store
 * rows in PayloadDatabase. A clock tick starts TeltevikAnalyticsService, which posts batches to
 * the StandInServer, and the server keeps each body as a file under "received". Robolectric only
 * records service starts, so drive runs each recorded TeltevikAnalyticsService intent through one
 * ServiceController, and waitFor polls a condition while driving. A "refuse" file in the server's
 * folder makes a batch be refused; the refused batch must stay stored until a later tick. The
 * second test counts Google Analytics hits through log lines.
 */
package com.teltevik.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltevik.Log;
import com.teltevik.TestSupport;
import com.teltevik.analytics.AnalyticsReporter.PhrasesEventAction;
import com.teltevik.analytics.db.PayloadDatabase;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.data.Phrase;
import com.teltevik.data.TeltevikConfiguration.Verbosity;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikPhraseReplacementData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** AnalyticsReporter calls reach the analytics server through TeltevikAnalyticsService. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * A fresh folder per test keeps bodies from one run out of another's counts.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first intent and reused for later ones, as one running service would be.
     */
    private ServiceController<TeltevikAnalyticsService> service;
    /**
     * Increases on every startCommand, so each start gets its own id.
     */
    private int startId;
    private File received;

    @Test
    public void eventsAndErrorsReachServerAndRefusedBatchIsSentLater() throws Exception {
        File data = folder.getRoot();
        received = new File(data, "received");
        // Init comes first because startServer reads its port from the config's baseApiUrl.
        TestSupport.initAndLoadKeywords();
        StandInServer server = TestSupport.startServer(data);
        try {
            PayloadDatabase db = PayloadDatabase.getInstance(app);
            Phrase phrase = TeltevikPhraseReplacementData.getDataParser().getPhraseByName("good morning");
            UUID messageId = UUID.randomUUID();
            // Queues one "selected" event for "good morning"; its fields are read back from the
            // sent batch below.
            AnalyticsReporter.reportPhrasesEvent(PhrasesEventAction.selected, messageId, phrase, phrase.icons, true,
                    null, false, false, null, 0, null, 0, 0, 2, 5, 0, 0, 0, 0);
            Log.e(true, "AnalyticsTest", "boom", new IllegalStateException("bad state"));

            // The rows wait in the database until the flush timer ticks.
            waitFor(() -> db.getAirbreakRowCount() == 1);
            // Moves the clock one flush interval and drives the service, which sends both tables.
            tick();
            // Both tables empty and one body per path means each was sent exactly once.
            waitFor(() -> db.getRowCount() == 0 && db.getAirbreakRowCount() == 0 && bodies("analytics").size() == 1
                    && bodies("airbreak").size() == 1);

            JSONObject batch = new JSONObject(bodies("analytics").get(0));
            assertEquals(app.getPackageName(), batch.getJSONObject("context").getJSONObject("app").getString("packageName"));
            JSONObject track = find(batch, "track");
            JSONObject props = track.getJSONObject("properties");
            // 36 chars is the length of a UUID's string form.
            assertEquals(36, track.getJSONObject("context").getString("sessionId").length());
            assertEquals("selected", props.getString("action"));
            assertEquals(messageId.toString(), props.getString("msgid"));
            assertEquals("good morning", props.getString("phraseName"));
            assertEquals(phrase.icons[0].id, props.getJSONArray("iconNames").getInt(0));
            assertEquals(2, props.getInt("position"));
            // The Log.e call above also reaches the analytics batch, as an error entry.
            JSONObject error = find(batch, "error");
            assertEquals("Error", error.getString("severity"));
            assertEquals("boom", error.getJSONObject("properties").getString("msg"));
            String notice = bodies("airbreak").get(0);
            // The airbreak body names the exception class and joins tag and message as
            // "AnalyticsTest: boom".
            assertTrue(notice, notice.contains("<class>java.lang.IllegalStateException</class>")
                    && notice.contains("AnalyticsTest: boom"));

            // Refused: the batch stays stored; the next tick sends it.
            File refuse = new File(data, "refuse");
            assertTrue(refuse.createNewFile());
            AnalyticsReporter.reportPhrasesEvent(PhrasesEventAction.tapped, messageId, phrase, null, false,
                    null, false, false, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0);
            // The tapped event must be stored before the tick, so it is the batch that gets
            // refused.
            waitFor(() -> db.getRowCount() == 1);
            tick();
            // Waits for a BasicRequester log line, then drives once more so the refused send has
            // been handled before the counts below.
            waitFor(() -> !ShadowLog.getLogsForTag("BasicRequester").isEmpty());
            drive();
            // The row is still stored and no new body was kept, so the refused batch was neither
            // lost nor counted as received.
            assertEquals(1, db.getRowCount());
            assertEquals(1, bodies("analytics").size());
            // With the file gone, the next tick sends the batch that was kept.
            assertTrue(refuse.delete());
            tick();
            waitFor(() -> db.getRowCount() == 0 && bodies("analytics").size() == 2);
            assertTrue(bodies("analytics").get(1).contains("\"action\":\"tapped\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void googleAnalyticsHitsStopWhenItIsDisabled() throws Exception {
        TestSupport.initAndLoadKeywords();
        TestSupport.idle();
        // Exactly two more hits are expected: one event and one timing.
        long hits = gaHits() + 2;
        GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "c", "a", "l", 0);
        GoogleAnalyticsReporter.ReportTiming(Verbosity.Info, 5, "c", "n", "l");
        assertEquals(hits, gaHits());
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        String id = config.googleAnalyticsId;
        // Clearing the id must stop both calls from adding hits; the finally block restores it for
        // later tests.
        config.googleAnalyticsId = "";
        try {
            GoogleAnalyticsReporter.reportEvent(Verbosity.Info, "c", "a", "l", 0);
            GoogleAnalyticsReporter.ReportTiming(Verbosity.Info, 5, "c", "n", "l");
            assertEquals(hits, gaHits());
        } finally {
            config.googleAnalyticsId = id;
        }
    }

    /** The event and timing hits that the Google Analytics stand-in was given. */
    private static long gaHits() {
        // Counts only lines that start with "hit: " and mention " event " or " timing "; other
        // lines on the tag are ignored.
        return ShadowLog.getLogsForTag("GoogleAnalyticsStandIn").stream()
                .filter(l -> l.msg.startsWith("hit: ") && (l.msg.contains(" event ") || l.msg.contains(" timing "))).count();
    }

    /**
     * Returns the first batch entry of that type, or fails and prints the whole batch.
     */
    private static JSONObject find(JSONObject batch, String type) throws Exception {
        JSONArray events = batch.getJSONArray("batch");
        for (int i = 0; i < events.length(); i++) {
            if (type.equals(events.getJSONObject(i).getString("type"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + type + " in " + batch);
    }

    /** Starts the analytics service intents as the platform would, then lets the loopers run. */
    private void drive() {
        Intent intent;
        // Takes each started intent in order until none are left; intents for other services are
        // skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!TeltevikAnalyticsService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(TeltevikAnalyticsService.class, intent).create();
            }
            // withIntent sets this start's intent before startCommand delivers it.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling afterwards runs the work the service queued.
        TestSupport.idle();
    }

    /** One flush interval of FlushTimer. */
    private void tick() {
        // Moving the shadow system clock 30 seconds forward lets the flush timer fire.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        drive();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Ten seconds in nanoseconds; each pass drives first, so the condition sees the service's
        // latest effects.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            drive();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The bodies the stand-in server kept for the path, in arrival order. */
    private List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        // list() gives null while the folder does not exist yet, which leaves the list empty.
        String[] names = received.list();
        if (names != null) {
            // Index 0 is taken as the earliest body, which holds as long as the names sort in
            // arrival order.
            Arrays.sort(names);
            for (String name : names) {
                // A name matches when it ends in "_" plus the path, with or without a trailing
                // "_".
                if (name.endsWith("_" + path) || name.endsWith("_" + path + "_")) {
                    try {
                        bodies.add(Files.readString(new File(received, name).toPath()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }
        return bodies;
    }
}
