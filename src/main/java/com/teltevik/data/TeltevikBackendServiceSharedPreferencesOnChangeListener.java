/*
 * Reacts to every change in the shared preferences it is registered on by reading the stored
 * assets, keywords and config version strings and comparing each with the version held in memory.
 * When the in-memory config or keywords are older, it posts a runnable to the main-thread handler,
 * and that runnable starts an AsyncTask to parse the newer file. Keywords come from the bundled
 * asset file instead when the stored version is below 6.1 and the parser still reports "0.0". Any
 * failure is caught and logged, so the callback never throws.
 */
package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.VersionComparisonResult;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.InputStream;

class TeltevikBackendServiceSharedPreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = TeltevikBackendServiceSharedPreferencesOnChangeListener.class.getSimpleName();
	
	private Handler mHandler;
	private Context mContext;


	public TeltevikBackendServiceSharedPreferencesOnChangeListener(Context context) {
		// Built on the main looper so the posted runnables, which create and start AsyncTasks, run
		// on the main thread whatever thread fired the preference callback.
		mHandler = new Handler(context.getMainLooper());
		mContext = context;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try{
            final String assetsVersionString = sharedPreferences.getString(TeltevikServiceUtils.KEY_ASSETS_VERSION, "0.0");
            final String keywordsVersionString = sharedPreferences.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");
            final String configVersionString = sharedPreferences.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");
            // Read only for the log line below; no branch depends on it.
            final Boolean updateRequired = sharedPreferences.getBoolean(TeltevikServiceUtils.KEY_UPDATE_REQUIRED, false);

            com.teltevik.Log.i(TAG, String.format("onSharedPreferenceChanged called on Key: %s. Assets version is: %s , Keywords version is: %s, Config version is: %s and update required is: %b", key, assetsVersionString, keywordsVersionString, configVersionString, updateRequired));

            TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			// Stays null when the stored string can't be parsed, and the check below then
			// schedules nothing.
			VersionComparisonResult versionComparisonResult = null;
			try
			{
				versionComparisonResult = Utils.compareVersionStrings(config.version, configVersionString);
			}
			catch (IllegalArgumentException ex)
			{
				Log.e(true, TAG, "Error parsing config version: " + configVersionString, ex);
			}
			
			// A result of -1, logged as the current config version being lower, means the stored
			// version is newer and must be parsed.
			if (versionComparisonResult != null && versionComparisonResult.result == -1){
				Log.i(TAG, "detected lower version of config in current config: " + config.version + ". Scheduling task to parse the new file");
				mHandler.post(new NonThrowingRunnable(TAG, "shared perfs callback", ""){

					@SuppressLint("NewApi")
					@Override
					public void innerRun() {
						ParseConfigFileTask task = new ParseConfigFileTask();
						// From HONEYCOMB on, the thread pool executor lets this parse run
						// alongside the other tasks instead of queuing behind them; older releases
						// only have execute().
						if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)){
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
						}
						else{
							task.execute();					
						}
					}
				});
			}

            // Set when the bundled keywords are used, so the stored-version check below doesn't
            // schedule a second keywords parse.
            boolean tookKeywordsFromAssets = false;
            JsonParser parser = TeltevikPhraseReplacementData.getDataParser();
			{
				// Checking if the keywords version from the shared preferences
				// is older than the one of the new dynamic system
				VersionComparisonResult tmpResult = null;
				try
				{
					// For example, a stored "6.0" compares as -1 and allows the asset fallback,
					// while a stored "6.1" or higher skips it.
					tmpResult = Utils.compareVersionStrings(keywordsVersionString, "6.1");
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(true, TAG, "Error parsing keywords version: " + keywordsVersionString, ex);
				}

				if (tmpResult != null && tmpResult.result == -1)
				{
					try
					{
						// Only falls back when the parser has loaded no keywords at all.
						if (parser.getKeywordsVersion().equals("0.0"))
						{
							// There is no keywords file from server yet, so we
							// take the default one from assets.
							final InputStream kwFileStream = mContext.getAssets().open("teltevik/keywords.json");
							if (kwFileStream != null)
							{
								Log.i(TAG,
										"There is no keywords file from server yet, so taking default one from assets");
								tookKeywordsFromAssets = true;
								mHandler.post(new NonThrowingRunnable(TAG, "shared perfs callback", ""){

									@SuppressLint("NewApi")
									@Override
									public void innerRun() {
										ParseKeywordsFileTask task = new ParseKeywordsFileTask(null, kwFileStream, true);
										if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)){
											task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
										}
										else{
											task.execute();					
										}
									}
								});
							}
						}
					}
					catch (Throwable t)
					{
						// There's no default keywords file so we don't do
						// anything
					}				
				}
				
			}
			
			if (!tookKeywordsFromAssets) {
				VersionComparisonResult keywordsComparisonResult = null;
				try
				{
					// -1 here means the stored keywords version is newer than what the parser
					// holds.
					keywordsComparisonResult = Utils.compareVersionStrings(parser.getKeywordsVersion(), keywordsVersionString);
				}
				catch (IllegalArgumentException ex)
				{
					Log.e(true, TAG, "Error parsing keywords version: " + keywordsVersionString, ex);
				}
				
				
				if (keywordsComparisonResult != null && keywordsComparisonResult.result == -1){
					Log.i(TAG, "detected lower version of keywords in parser: " + parser.getKeywordsVersion() + ". Scheduling task to parse the new file");
					// Fetched here, and the task is given it with a null stream, so this parse
					// reads from storage rather than from assets.
					final TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(mContext);
					mHandler.post(new NonThrowingRunnable(TAG, "shared perfs callback", ""){

						@SuppressLint("NewApi")
						@Override
						public void innerRun() {
							ParseKeywordsFileTask task = new ParseKeywordsFileTask(storageManager, null, true);
							if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)){
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
							}
							else{
								task.execute();					
							}
						}
					});
				}
			}
			

			//TODO: implement for assets - see above
			VersionComparisonResult assetsComparisonResult = null;
			try
			{
				assetsComparisonResult = Utils.compareVersionStrings(parser.getAssetsVersion(), assetsVersionString);
			}
			catch (IllegalArgumentException ex)
			{
				Log.e(true, TAG, "Error parsing assets version: " + assetsVersionString, ex);
			}
			
			// Only logged for now; no assets task is scheduled.
			if (assetsComparisonResult != null && assetsComparisonResult.result == -1){
				Log.i(TAG, "detected lower version of assets: " + parser.getAssetsVersion());
				//TODO: not done yet
			}
        }
        catch (Throwable ex)
        {
        	// Outer catch keeps any failure, including one in the parser or config lookups, inside
        	// the listener.
        	Log.e(true, TAG, "Caught an Exception in the shared perfs callback", ex);
        }
	}
}
