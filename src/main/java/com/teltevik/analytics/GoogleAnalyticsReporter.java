/*
 * Forwards timings, screen views, exceptions and events to one static Google Analytics tracker.
 * Each send is gated by TeltevikPrivateConfig's disable flag and by a verbosity threshold for that
 * kind of hit. forceInit, which onConfigChange simply calls, builds the tracker from the current
 * config, flags a new session, sets custom dimensions describing the SDK and host app, and
 * dispatches. The tracker is null until forceInit has run, so the report methods depend on that
 * call coming first whenever analytics is enabled.
 */
package com.teltevik.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import teltevik.com.google.analytics.tracking.android.GAServiceManager;
import teltevik.com.google.analytics.tracking.android.GoogleAnalytics;
import teltevik.com.google.analytics.tracking.android.Tracker;

import com.teltevik.Log;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Locale;

public class GoogleAnalyticsReporter {

    /**
     * Created by forceInit and replaced on each later call to it; isInitialized only checks
     * whether it has been set.
     */
    private static Tracker sGaTracker;
    private static final String TAG = "GoogleAnalyticsReporter";

    /**
     * Send a timing event to GA.
     */
    static void ReportTiming(TeltevikConfiguration.Verbosity verbosity, long measuredTime, String category, String name, String labelValueString) {
        // A timing passes only when the caller's verbosity ordinal is at least the ordinal of the
        // configured timing threshold, so a threshold declared later in the enum than the passed
        // level drops it.
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()
                || TeltevikPrivateConfig.getInstance().gaTimingEventsVerbosity.ordinal() > verbosity.ordinal()) {
            return;
        }
        sGaTracker.sendTiming(category,measuredTime,name,labelValueString);
    }

    /**
     * Report a screen view.
     */
    static void reportView(String screenName) {
        // Screen views are always rated Info, so only the screen threshold decides whether they go
        // out.
        TeltevikConfiguration.Verbosity verbosity = TeltevikConfiguration.Verbosity.Info;
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()
                || TeltevikPrivateConfig.getInstance().gaScreenEventsVerbosity.ordinal() > verbosity.ordinal()) {
            return;
        }

        sGaTracker.sendView(screenName);

    }

    /**
     * Dispatch pending events and mark the start of a new session in GoogleAnalytics.
     */
    static void reportNewSession() {

        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
            return;
        }

        // Pending hits are dispatched before the next hit is flagged as a session start.
        dispatchGaEvents();

        sGaTracker.setStartSession(true);
    }

    static boolean isInitialized() {
        return sGaTracker != null;
    }

    /**
     * Report an exception to google analytics
     */
    static void reportException(String exceptionDescription, Boolean isFatal) {

        // Report only if the configured verbosity allows errors
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()
                || TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Error.ordinal()) {
            return;
        }

        // Exceptions use the same googleAnalyticsEventsVerbosity threshold as reportEvent,
        // compared at the fixed Error level.
        sGaTracker.sendException(exceptionDescription, isFatal);
    }

    /**
     * Send an event to GA.
     */
    public static void reportEvent(TeltevikConfiguration.Verbosity verbosity, String category,
                                   String action,
                                   String label, long value) {
        // Compares the caller's level against googleAnalyticsEventsVerbosity, the threshold also
        // used by reportException.
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()
                || TeltevikPrivateConfig.getInstance().googleAnalyticsEventsVerbosity.ordinal() > verbosity.ordinal()) {
            return;
        }
        sGaTracker.sendEvent(category, action, label, value);
    }

    static void dispatchGaEvents() {

        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
            return;
        }

        GAServiceManager.getInstance().dispatch();
    }

    /**
     * Reads the config singleton afresh on every call, so calling it again installs a tracker for
     * the current id, dispatch period and debug flag. It never checks the disable flag itself, but
     * the reporting calls it makes do.
     */
    public static void forceInit(Context context) {

        String gaId = TeltevikPrivateConfig.getInstance().googleAnalyticsId;
        com.teltevik.Log.i(TAG, "Calling init of GoogleAnalyticsReporter. New google analytics id is: " + gaId);

        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);

        GAServiceManager.getInstance().setDispatchPeriod(TeltevikPrivateConfig.getInstance().gaDispatchPeriod);

        googleAnalytics.setDebug(TeltevikPrivateConfig.getInstance().gaDebug);
        sGaTracker = googleAnalytics.getTracker(gaId);
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 requests no extra package data, because only versionCode and versionName are
            // read.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(true, TAG, "Could not get package name", e);
        }

        // The session start is flagged before the dimensions are set, and everything is flushed by
        // the dispatch at the end.
        GoogleAnalyticsReporter.reportNewSession();
        // A failed package lookup leaves packageInfo null, which falls back to versionCode 0 and
        // versionName "Unknown".
        int versionCode = packageInfo == null ? 0 : packageInfo.versionCode;
        String versionName =  packageInfo == null ? "Unknown" : packageInfo.versionName;
        String teltevikVersionName = TeltevikServiceUtils.SDK_VERSION;

        // Joins SDK version, app version name and version code with 'X'; for example SDK "2.1",
        // name "1.0" and code 5 give "2.1X1.0X5". Locale.US keeps the digits ASCII whatever the
        // device locale.
        String combinedVersion = String.format(Locale.US, "%sX%sX%d", teltevikVersionName, versionName, versionCode);
        GoogleAnalyticsReporter.reportCustomDimention(1, combinedVersion);

        GoogleAnalyticsReporter.reportCustomDimention(2, String.format(Locale.US, "%s", teltevikVersionName));

        GoogleAnalyticsReporter.reportCustomDimention(3, String.format(Locale.US, "%d", versionCode));

        // Dimension 6 joins the config's numeric version and versionName with a lowercase 'x'.
        GoogleAnalyticsReporter.reportCustomDimention(6, String.valueOf(TeltevikPrivateConfig.getInstance().version) + "x" + TeltevikPrivateConfig.getInstance().versionName);

        GoogleAnalyticsReporter.reportCustomDimention(7, TeltevikPrivateConfig.getInstance().appId);


        // Flushes queued hits now instead of waiting for the dispatch period set above.
        GoogleAnalyticsReporter.dispatchGaEvents();
    }

    /**
     * Needs the tracker from forceInit unless analytics is disabled, because the value is set
     * directly on sGaTracker.
     */
    public static void reportCustomDimention(int index, String value) {
        if (TeltevikPrivateConfig.getInstance().isGoogleAnalyticsDisabled()) {
            return;
        }
        sGaTracker.setCustomDimension(index, value);
    }

    /**
     * The passed config is ignored, since forceInit reads the singleton instead.
     */
    public static void onConfigChange(TeltevikPrivateConfig config, Context context) {
        forceInit(context);
    }

}
