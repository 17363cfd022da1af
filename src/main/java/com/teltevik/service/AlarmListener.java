package com.teltevik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public interface AlarmListener {

    void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

    void sendWakefulWork(Context context, boolean fromAlarm);
}
