/*
 * Holds the preference keys, storage paths, timing constants and endpoint URLs for the background
 * sync service, plus helpers that keep sync state in one SharedPreferences file. The accessors for
 * the update-required flag and the last sync and flush times are synchronized on the class, so
 * calls from different threads run one at a time. performSync and performFlush weigh those stored
 * times against the private config, whether the service is already running, and Wi-Fi state to
 * decide if a sync or analytics flush should run now.
 */
package com.teltevik.service.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teltevik.Utils;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.TeltevikIntentService;

public final class TeltevikServiceUtils {
	
	public static final String SDK_VERSION = "2.19"; 

	/*
	 * Preferences related
	 */
	public static final String SHARED_PREFERENCES = "com.teltevik.SHARED_PREFERENCES";
	/**
	 * These key strings are what is persisted on the device, so changing any value leaves earlier
	 * stored data unread and the getters fall back to their defaults.
	 */
	public static final String KEY_UPDATE_REQUIRED = "com.teltevik.UPDATE_REQUIRED";
	public static final String KEY_APP_ID = "com.teltevik.APP_ID";
	public static final String KEY_LOGS_VERBOSITY = "com.teltevik.LOGS_VERBOSITY";
	public static final String KEY_TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS = "com.teltevik.TRY_USE_EXTERNAL_STORAGE_TO_CACHE_ICONS";
	
	public static final String KEY_KEYWORDS_VERSION = "com.teltevik.KEYWORDS_VERSION";
	public static final String KEY_KEYWORDS_ETAG = "com.teltevik.KEYWORDS_ETAG";
	public static final String KEY_PARSED_KEYWORDS_VERSION = "com.teltevik.PARSED_KEYWORDS_VERSION";
	
	public static final String KEY_CONFIG_VERSION = "com.teltevik.CONFIG_VERSION";
	public static final String KEY_CONFIG_ETAG = "com.teltevik.CONFIG_ETAG";
	
	public static final String KEY_ASSETS_VERSION = "com.teltevik.ASSETS_VERSION";
	public static final String KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES = "com.teltevik.LAST_SUCCESSFUL_CHECK_FOR_UPDATES_UPDATES";
	/**
	 * Private because only the analytics flush accessors below read or write it.
	 */
	private static final String KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH = "com.teltevik.LAST_SUCCESSFUL_ANALYTICS_FLUSH";
	
	public static final String KEY_BACKEND_SYNC = "com.teltevik.BACKEND_SYNC";
	
	public static final String KEY_ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE = "com.teltevik.ARE_EMOTICONS_STORED_ON_EXTERNAL_STORAGE";
	
	/*
	 * Misc
	 */
	public static final String EMPTY_STRING = "";
	public static final String KEYWORDS_DIR = "/teltevik/keywords";
	public static final String KEYWORDS_FILE = "keywords";
	
	public static final String ASSETS_FILE = "assets";
	public static final String ASSETS_DIR = "/teltevik/assets";
	public static final String OLD_ASSETS_DIR = "/assets";
	
	public static final int THREAD_POOL_SIZE = 5;
	
	public static final int NUM_OF_DOWNLOAD_RETRIES = 10;
	public static final long INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS  = 2500;
	public static final long INTERVAL_HALF_MINUTE = 1000 * 30;
	/**
	 * 30,000 ms times 60 gives 1,800,000 ms, which is 30 minutes.
	 */
	public static final long ASSETS_DOWNLOAD_TIMEOUT = INTERVAL_HALF_MINUTE * 60;
	
	public static final String NO_CHANGE_JSON_RESPONSE_STRING = "304";
	/**
	 * Twelve hours in milliseconds; performSync uses this as the sync interval unless data usage
	 * is restricted, in which case it uses the 24-hour value below.
	 */
	public static final long ALARM_SCHEDULE_INTERVAL = AlarmManager.INTERVAL_HALF_DAY;
	public static final long RESTRICTED_USAGE_INTERVAL = AlarmManager.INTERVAL_DAY;
	
	static final String NON_EXISTANT_APP_ID = "not set!!";
	
	private static final String TAG = "TeltevikServiceUtils";
	public static final String ACTION_SYNC_WITH_SERVER = "com.teltevik.SYNC_WITH_SERVER";
	public static final long CONNECTION_MANAGER_TIMEOUT = 1000 * 15;
	public static final int READ_TIMEOUT = 1000 * 15;
	public static final int CONNECTION_TIMEOUT = 1000 * 15;
	
	/**
	 * The path is appended with no separator, so baseApiUrl must end with a slash for
	 * "configuration" to become its own path segment; the same holds for the two URLs below.
	 */
	public static String getConfigUrl() {
		return TeltevikPrivateConfig.getInstance().baseApiUrl + "configuration";
	}
	
	public static String getKeywordsUrl() {
		return TeltevikPrivateConfig.getInstance().baseApiUrl + "keywords";
	}
	
	public static String getAssetsUrl() {
		return TeltevikPrivateConfig.getInstance().baseApiUrl + "assets";
	}
	
	public static synchronized void setUpdateRequired(Context context, boolean isUpdateRequired) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		Editor edit = prefs.edit();
		edit.putBoolean(KEY_UPDATE_REQUIRED, isUpdateRequired);
		// commit writes to disk before returning, so a getter called right after sees the new
		// value; its boolean result is ignored.
		edit.commit();
	}
	
	public static synchronized boolean getIsUpdateRequired(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// Returns false when the flag was never stored.
		return prefs.getBoolean(KEY_UPDATE_REQUIRED, false);
	}
	
	/**
	 * Matches on the class name only, so any running TeltevikIntentService counts, whatever it is
	 * doing.
	 */
	public static boolean isServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so a match is not missed because of a
	    // short list.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TeltevikIntentService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static synchronized void setLastSuccessfulUpdate(Context context, long time) {
		Log.i(TAG, "Setting last successful update time to: " + time);
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		Editor edit = prefs.edit();
		edit.putLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, time);
		edit.commit();		
	}

	public static synchronized long getLastSuccessfulUpdate(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		// The default of 0 means no sync has been recorded; performSync then computes an elapsed
		// time equal to the current epoch millis, far above any interval, so the time limit does
		// not block the sync.
		return prefs.getLong(KEY_LAST_SUCCESSFUL_CHECK_FOR_UPDATES, 0);
	}
	
	public static synchronized void setLastSuccessAnalyticsFlush(Context context, long time) {
		Log.i(TAG, "Setting last successful analytics flush time to: " + time);
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		Editor edit = prefs.edit();
		edit.putLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, time);
		edit.commit();		
	}

	public static synchronized long getLastSuccessAnalyticsFlush(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
		return prefs.getLong(KEY_LAST_SUCCESSFUL_ANALYTICS_FLUSH, 0);
	}
	
	/**
	 * The checks run in a fixed order: forceUpdate allows a sync even while the service runs, a
	 * running service blocks it next, and only then is the time and network limit applied.
	 */
	public static boolean performSync(Context context) {
		TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
		if(teltevikPrivateConfig.forceUpdate) {
			return true;
		}
		if(isServiceRunning(context)) {
			return false;
		}
		
		long elapsedTimeFromLastUpdate = System.currentTimeMillis() - TeltevikServiceUtils.getLastSuccessfulUpdate(context);
		// A keywords version of "0.0", in any letter case, counts as no keywords loaded, which
		// lets a sync go ahead whatever the network or elapsed time.
		boolean keywordsVersionIsZero = TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion().equalsIgnoreCase("0.0");
		long update_interval = teltevikPrivateConfig.restrictDataUsage ? RESTRICTED_USAGE_INTERVAL : ALARM_SCHEDULE_INTERVAL;
		// With the 12-hour interval on mobile data and keywords loaded, a sync 5 hours after the
		// last one is skipped and one after 13 hours runs; on Wi-Fi it runs at any time.
		if(!isConnectedToWifi(context) && elapsedTimeFromLastUpdate <= update_interval && !keywordsVersionIsZero) {
			//Not on Wi-Fi, keywords already loaded and the last successful sync is within the update interval
			return false;
		}
		return true;
	}
	
	/**
	 * Flushes are limited only when restrictDataUsage is set; unlike performSync, a running
	 * service does not block them.
	 */
	public static boolean performFlush(Context context) {
		TeltevikPrivateConfig teltevikPrivateConfig = TeltevikPrivateConfig.getInstance();
		if(teltevikPrivateConfig.restrictDataUsage) {
			long elapsedTimeFromLastUpdate = System.currentTimeMillis() - TeltevikServiceUtils.getLastSuccessAnalyticsFlush(context);
			// With restricted usage on mobile data, a flush 20 hours after the last one is skipped
			// and one after 25 hours runs.
			if(!isConnectedToWifi(context) && elapsedTimeFromLastUpdate <= RESTRICTED_USAGE_INTERVAL) {
				//App is set to minimum data usage, not on Wi-Fi & elapsed time from last successful flush is less than 24 hours
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Without ACCESS_NETWORK_STATE this returns false, so both checks above treat the device as
	 * off Wi-Fi and apply their time limits.
	 */
	private static boolean isConnectedToWifi(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED ) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Checks only the Wi-Fi network type; the null check covers devices that report no
			// Wi-Fi network.
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi != null && mWifi.isConnected();
		}
		Log.e(TAG, "ACCESS_NETWORK_STATE permission not granted");
		return false;
	}
	
}
