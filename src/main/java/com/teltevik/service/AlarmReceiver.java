/*
 * Handles this receiver's broadcasts. A broadcast with no action, which is what the alarm from
 * WakefulIntentService.scheduleAlarms sends since its intent gets no action, runs the sync check
 * through a new TeltevikAlarmListener. Any other action schedules the repeating alarm again. Any
 * Throwable is logged and not rethrown.
 */
package com.teltevik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltevik.Log;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "TeltevikBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlarmListener alarmListener = new TeltevikAlarmListener();
            if (intent.getAction() == null) {
                Log.i(TAG, "Broadcast received with null intent action - performing work in the service");
                alarmListener.sendWakefulWork(context, true);
            } else {
                Log.i(TAG, "Broadcast received with " + intent.getAction() + " intent action - schedueling alarms");
                WakefulIntentService.scheduleAlarms(alarmListener, context);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in onReceive", ex);
        }
    }

}
