/*
 * Implements AlarmListener. scheduleAlarms sets the repeating wake-up alarm whose broadcast
 * AlarmReceiver gets, and sendWakefulWork decides whether to report a sync request and start
 * TeltevikIntentService. Each method catches and logs any Throwable instead of letting it reach
 * its caller, so a failed schedule or sync check does not stop the receiver.
 */
package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.GoogleAnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.service.utils.TeltevikServiceUtils;

public class TeltevikAlarmListener implements AlarmListener {
    private static final String TAG = "TeltevikAlarmListener";

    @Override
    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
        try {
            // The first run is 7500 ms (7.5 s) after scheduling, and the interval is
            // ALARM_SCHEDULE_INTERVAL (12 h). ELAPSED_REALTIME_WAKEUP wakes the device and is
            // unaffected by wall-clock changes.
            Log.i(TAG, "Scheduling alarms to wake the process and perform check for updates from server");
            // First run shortly after scheduling, then every 12 hours
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 7500L,
                    TeltevikServiceUtils.ALARM_SCHEDULE_INTERVAL, pi);
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in scheduleAlrams", ex);
        }
    }

    @Override
    public void sendWakefulWork(Context context, boolean fromAlarm) {
        try {
            Log.i(TAG, "send worful work");
            // When performSync returns false, nothing more happens: no analytics event is sent and
            // the service is not started.
            if (TeltevikServiceUtils.performSync(context)) {
                long currentTime = System.currentTimeMillis();
                long lastSuccessfulUpdate = TeltevikServiceUtils.getLastSuccessfulUpdate(context);
                // forceSync only picks the wording of the log line below. A keywords version of
                // "0.0", compared case-insensitively, is named as the reason.
                boolean forceSync = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
                Log.i(TAG, "Requesting to perform sync with the Teltevik Backend Server because " +
                        (forceSync ? "keywords version is 0.0" : "its been too long since the last successful sync") + " and the service is not currently running");
                // Elapsed time is reported in hours
                GoogleAnalyticsReporter.reportEvent(TeltevikConfiguration.Verbosity.Info, "Statistics", "Request backend sync", TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion(), (currentTime - lastSuccessfulUpdate) / DateUtils.HOUR_IN_MILLIS);
                // Reports the raw elapsed milliseconds. The event above divides by HOUR_IN_MILLIS
                // with integer division, so 30 hours 59 minutes is sent as 30 there.
                AnalyticsReporter.reportRequestBackendSync(currentTime - lastSuccessfulUpdate);
                // fromAlarm is passed through unchanged. When it is false the intent is tagged
                // ACTION_SYNC_WITH_SERVER, and when it is true it carries no action.
                WakefulIntentService.sendWakefulWork(context, TeltevikIntentService.class, fromAlarm);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in sendWakefulWork", ex);
        }
    }


}
