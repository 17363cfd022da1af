/*
 * Builds identify, track, log, error, screen, timing and alias payloads and counts each one in
 * AnalyticsStatistics. Every payload gets a freshly built context with the device Config and the
 * current session id. It is then delivered through an enqueue intent to TeltevikAnalyticsService.
 * All state lives in static fields filled once by initialize, which also opens the first session.
 * startNewSession later swaps in a new random id that every following payload carries.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.Intent;

import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.info.Config;
import com.teltevik.analytics.models.Alias;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.models.Identify;
import com.teltevik.analytics.models.Log;
import com.teltevik.analytics.models.Screen;
import com.teltevik.analytics.models.Timing;
import com.teltevik.analytics.models.Track;
import com.teltevik.analytics.models.Traits;
import com.teltevik.analytics.service.TeltevikAnalyticsService;
import com.teltevik.analytics.stats.AnalyticsStatistics;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;

import java.util.Calendar;
import java.util.UUID;

/**
 * Static facade that adds the global context to each payload and hands it, as JSON, to
 * TeltevikAnalyticsService. initialize must run before any report method, because the evaluator,
 * serializer and statistics are null until then.
 */
public class TeltevikAnalyticsReporter {

    /**
     * Stored by the first initialize call and used both for the Config lookup and to start the
     * service; later initialize calls never replace it.
     */
    private static Context sContext;

    /**
     * Set once and never cleared, so initialize runs its body at most once per process.
     */
    private static boolean initialized = false;
    /**
     * Null until startNewSession runs with analytics enabled; until then payloads carry a null
     * sessionId.
     */
    private static String sessionId;

    private static DynamicPropertiesEvaluator dynamicPropertiesEvaluator;

    private static JsonPayloadSerializer serializer;

    private static AnalyticsStatistics statistics;

    public static AnalyticsStatistics getStatistics() {
        return statistics;
    }

    static void initialize(Context context) {
        if (initialized) {
            return;
        }
        sContext = context;
        statistics = new AnalyticsStatistics();

        serializer = new JsonPayloadSerializer();

        // Called once per payload, so each payload gets a new Context holding the Config snapshot
        // at report time and whatever sessionId is current.
        dynamicPropertiesEvaluator = new DynamicPropertiesEvaluator() {
            @Override
            public com.teltevik.analytics.models.Context getGlobalDynamicProperties() {
                com.teltevik.analytics.models.Context context = new com.teltevik.analytics.models.Context();
                context.put(Config.getKey(), Config.get(TeltevikAnalyticsReporter.sContext));
                context.put("sessionId", getSessionId());
                return context;
            }
        };

        // Set before startNewSession, and set even when analytics is disabled, in which case the
        // session id stays unset.
        initialized = true;
        startNewSession();
    }

    /**
     * Rejects a null or empty user id before any work is done, and replaces null traits with an
     * empty Traits object.
     */
    static void identify(String newUserId, Traits traits, Calendar timestamp) {
        if (newUserId == null || newUserId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #identify must be initialized with a valid user id.");
        }
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (traits == null) {
            traits = new Traits();
        }
        Identify identify = new Identify(newUserId, traits, timestamp, context);
        enqueue(identify);
        statistics.updateIdentifies(1);
    }

    static void track(EventProperties eventProps, Calendar timestamp) {
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (eventProps == null) {
            eventProps = new EventProperties();
        }
        Track track = new Track(eventProps, timestamp, context);
        enqueue(track);
        statistics.updateTracks(1);
    }

    /**
     * Log payloads are counted under tracks, not under a counter of their own.
     */
    static void trackLog(EventProperties logProps, Calendar timestamp) {
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (logProps == null) {
            logProps = new EventProperties();
        }
        Log log = new Log(logProps, timestamp, context);
        enqueue(log);
        statistics.updateTracks(1);
    }

    /**
     * Severity travels as the enum constant's name, so Verbosity.Error becomes "Error". Errors are
     * also counted as tracks.
     */
    static void trackError(TeltevikConfiguration.Verbosity severity, EventProperties eventProps, Calendar timestamp) {
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (eventProps == null) {
            eventProps = new EventProperties();
        }
        com.teltevik.analytics.models.Error error = new com.teltevik.analytics.models.Error(severity.toString(),
                eventProps, timestamp, context);
        enqueue(error);
        statistics.updateTracks(1);
    }

    static void screen(String screenName, EventProperties eventProps, Calendar timestamp) {
        if (screenName == null || screenName.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #screen must be initialized with a valid screen name.");
        }

        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (eventProps == null) {
            eventProps = new EventProperties();
        }
        Screen screen = new Screen(screenName, eventProps, timestamp, context);
        enqueue(screen);
        statistics.updateScreens(1);
    }

    static void timing(long interval, EventProperties eventProps, Calendar timestamp) {
        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        if (eventProps == null) {
            eventProps = new EventProperties();
        }
        Timing timing = new Timing(interval, eventProps, timestamp, context);
        enqueue(timing);
        // Timing is the only kind counted with updateTiming.
        statistics.updateTiming(1);
    }

    /**
     * newId is checked first, so when both ids are empty the "from id" message is the one thrown.
     */
    static void alias(String newId, String previousId, Calendar timestamp) {
        if (newId == null || newId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #alias must be initialized with a valid from id.");
        }
        if (previousId == null || previousId.length() == 0) {
            throw new IllegalArgumentException(
                    "analytics-android #alias must be initialized with a valid to id.");
        }

        com.teltevik.analytics.models.Context context = dynamicPropertiesEvaluator.getGlobalDynamicProperties();
        Alias alias = new Alias(newId, previousId, timestamp, context);
        enqueue(alias);
        statistics.updateAlias(1);
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Serialises on the calling thread and passes the JSON string as an intent extra. startService
     * starts the service or reuses a running one, and the service receives the extra under
     * ACTION_ENQUEUE.
     */
    private static void enqueue(BasePayload eventData) {
        String message = serializer.serialize(eventData);

        Intent intent = new Intent(TeltevikAnalyticsReporter.sContext, TeltevikAnalyticsService.class);
        intent.setAction(TeltevikAnalyticsService.ACTION_ENQUEUE);
        intent.putExtra(TeltevikAnalyticsService.SERIALIZED_EVENT_KEY, message);
        TeltevikAnalyticsReporter.sContext.startService(intent);
    }

    /**
     * When analytics is disabled the previous id, or null, is kept, so no new session begins.
     */
    static void startNewSession() {
        if (!TeltevikPrivateConfig.getInstance().isAnalyticsDisabled()) {
            // Create new session ID
            sessionId = UUID.randomUUID().toString();
        }
    }

    private static String getSessionId() {
        return sessionId;
    }
}
