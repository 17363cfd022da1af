/*
 * Base for IntentService subclasses that keeps the CPU awake from the moment work is sent until
 * onHandleIntent has finished with it. One process-wide, reference-counted partial wake lock is
 * shared. The static sendWakefulWork takes one count before starting the service, and
 * onHandleIntent gives one back after doWakefulWork returns or throws. Intents are redelivered
 * after a restart, and onStartCommand takes a count for a redelivered intent. scheduleAlarms
 * builds the broadcast PendingIntent to AlarmReceiver and lets an AlarmListener set the alarm.
 */
package com.teltevik.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.teltevik.Log;
import com.teltevik.data.TeltevikStatics;
import com.teltevik.service.utils.TeltevikServiceUtils;

abstract public class WakefulIntentService extends IntentService {
    private static final String TAG = "WakefulIntentService";
    private final static String LOCK_NAME_STATIC = TAG;
    /**
     * Created lazily by getLock and shared by every instance and every static caller. Being
     * volatile and created inside the synchronized getLock gives one lock per process.
     */
    private volatile static PowerManager.WakeLock lockStatic = null;

    abstract protected void doWakefulWork(Intent intent);

    public WakefulIntentService(String name) {
        super(name);
        // With redelivery on, an intent whose handling had not finished is sent again when the
        // service is restarted.
        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            PowerManager.WakeLock lock = getLock(this.getApplicationContext());

            // The lock is acquired only when it is not held or when this is a redelivery. A start
            // from sendWakefulWork already holds its own count.
            if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
                lock.acquire();
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught Exception in onStartCommand", ex);
        }
        super.onStartCommand(intent, flags, startId);
        // Returns START_REDELIVER_INTENT whatever super returned, in line with
        // setIntentRedelivery(true).
        return (START_REDELIVER_INTENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A failure here is logged and the service still runs, so doWakefulWork sees whatever
            // state init managed to set up.
            TeltevikStatics.init(getApplicationContext(), true);
        } catch (Throwable e) {
            Log.e(true, TAG, "Error creating service", e);
        }
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);

        } catch (Throwable e) {
            Log.e(true, TAG, "Error handling intent", e);
        } finally {
            // Runs after success and after failure, so each handled intent gives back the count
            // taken when it was sent. The isHeld check stops a release at count zero, which a
            // reference-counted lock rejects with an exception.
            PowerManager.WakeLock lock = getLock(this.getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }

    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            // With reference counting, N acquire calls need N release calls before the lock stops
            // holding the CPU awake.
            lockStatic.setReferenceCounted(true);
        }

        return lockStatic;
    }

    public static void sendWakefulWork(Context ctxt, Intent i) {

        // This hold covers the intent until onHandleIntent has handled it and released it, so
        // each queued intent has its own count. It is released here only when the start fails.
        WakefulIntentService.getLock(ctxt.getApplicationContext()).acquire();
        try {
            ctxt.startService(i);
        } catch (RuntimeException ex) {
            PowerManager.WakeLock lock = getLock(ctxt.getApplicationContext());
            if (lock.isHeld()) {
                lock.release();
            }
            // Rethrown after the count is given back, so the caller still sees the failed start.
            throw ex;
        }
    }

    public static void sendWakefulWork(Context ctxt, Class<?> clsService, boolean fromAlarm) {
        Log.i(TAG, "Starting request. From alarm=" + fromAlarm);
        Intent i = new Intent(ctxt, clsService);
        // The action is the only difference between an alarm start, which has none, and any other
        // start.
        if (!fromAlarm) {
            i.setAction(TeltevikServiceUtils.ACTION_SYNC_WITH_SERVER);
        }
        WakefulIntentService.sendWakefulWork(ctxt, i);
    }

    public static void scheduleAlarms(AlarmListener listener,
                                      Context ctxt) {
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctxt, AlarmReceiver.class);
        // Request code 0 and no flags give the same PendingIntent for equal intents on each call.
        // Scheduling again therefore replaces the existing alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, i, 0);

        Log.i(TAG, "Scheduling alarm");
        listener.scheduleAlarms(mgr, pi, ctxt);

    }
}
