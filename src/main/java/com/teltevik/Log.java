package com.teltevik;

import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikConfiguration.Verbosity;

/**
 * The SDK's log. Every line goes to android.util.Log. Warnings and errors logged with report set
 * also go to AnalyticsReporter.reportError, once analytics is initialized.
 */
public class Log {
	private static final String TAG = "TeltevikLog";

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(boolean report, String tag, String msg) {
		w(report, tag, msg, null);
	}

	public static void w(boolean report, String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
		if (report) {
			report(Verbosity.Warning, tag, msg, tr, false);
		}
	}

	public static void e(boolean report, String tag, String msg) {
		e(report, tag, msg, null);
	}

	public static void e(boolean report, String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		if (report) {
			report(Verbosity.Error, tag, msg, tr, false);
		}
	}

	/**
	 * An error that, with toGaOnly, goes only to Google Analytics: the analytics code itself logs
	 * through here, and its errors must not be sent back through the path that failed.
	 */
	public static void eToGaOnly(boolean toGaOnly, String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		report(Verbosity.Error, tag, msg, tr, toGaOnly);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	private static void report(Verbosity severity, String tag, String msg, Throwable tr, boolean toGaOnly) {
		try {
			if (AnalyticsReporter.isInitialized()) {
				AnalyticsReporter.reportError(severity, tag, msg, tr, toGaOnly, false);
			}
		} catch (Throwable ex) {
			// Only the platform log here: reporting this failure would go down the same path.
			android.util.Log.e(TAG, "Could not report error: " + msg, ex);
		}
	}
}
