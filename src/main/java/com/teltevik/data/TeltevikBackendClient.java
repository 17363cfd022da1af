package com.teltevik.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.service.TeltevikAlarmListener;
import com.teltevik.service.utils.TeltevikServiceUtils;

public class TeltevikBackendClient {

	private static final String TAG = "Teltevik Backend Client";

	private static TeltevikBackendServiceSharedPreferencesOnChangeListener sListener;
	private static Context sContext;

	/**
	 * Zero means no request yet, so the first call always passes the interval check below.
	 */
	private static volatile long sLastBackendSyncRequest = 0, sLastBackendSyncThreadRunningCheck = 0;

	/**
	 * Registers a listener on the Teltevik shared preferences that reacts to version changes.
	 */
	public static void forceInit(Context applicationContext) {
		// A repeated call only logs; the code below still runs and registers one more listener.
		if (sListener != null){
			Log.w(true, TAG, "Calling init of TeltevikBackendClient more than once");
		}

		sContext = applicationContext;
		SharedPreferences sp = applicationContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		TeltevikBackendServiceSharedPreferencesOnChangeListener listener = new TeltevikBackendServiceSharedPreferencesOnChangeListener(applicationContext);
		sp.registerOnSharedPreferenceChangeListener(listener);

		// The preferences framework holds listeners weakly, so this static field keeps the
		// listener alive.
		sListener = listener;
	}

	/**
	 * Sends wakeful work to sync with the server if the last request is old enough or no keywords were loaded yet.
	 * Also makes sure from time to time that the backend sync thread is running.
	 */
	public static void requestSyncWithServerIfNecessary() {
		final long now = System.currentTimeMillis();
		// Version "0.0" means no keywords are loaded, which forces a request whatever the
		// interval.
		final boolean keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
		if (now - sLastBackendSyncRequest > TeltevikPrivateConfig.getInstance().backendSyncRequestInterval ||
				keywordsVersionIsZero) {

			// sContext is set by forceInit, which must run before this method.
			Context applicationContext = sContext.getApplicationContext();
			TeltevikAlarmListener alarmListener = new TeltevikAlarmListener();
			alarmListener.sendWakefulWork(applicationContext, false);

			sLastBackendSyncRequest = now;
		}

		// 300000 ms is five minutes, so the thread check runs at most once per five minutes.
		if (now - sLastBackendSyncThreadRunningCheck > 300000){
			TeltevikStatics.makeSureBackendSyncThreadIsRunning();
			sLastBackendSyncThreadRunningCheck = now;
		}
	}

}
