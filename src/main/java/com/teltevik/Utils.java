package com.teltevik;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;

public class Utils {

	/**
	 * Orders a {start, end} pair in place, so [0] holds the smaller and [1] the larger value.
	 */
	public static void setMaxMinStartEnd(int[] startEnd) {
		if (startEnd[0] > startEnd[1]) {
			int tmp = startEnd[0];
			startEnd[0] = startEnd[1];
			startEnd[1] = tmp;
		}
	}

	public static boolean isAndroidVersionAtLeast(int sdkVersion) {
		return Build.VERSION.SDK_INT >= sdkVersion;
	}

	/**
	 * Compares dot-separated integer versions part by part, so "6.1" is lower than "6.10"; a
	 * missing part counts as 0 ("6.1" equals "6.1.0").
	 *
	 * @throws IllegalArgumentException when a string is null or not of that form
	 */
	public static VersionComparisonResult compareVersionStrings(String first, String second) {
		int[] a = parseVersion(first);
		int[] b = parseVersion(second);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0;
			int y = i < b.length ? b[i] : 0;
			if (x != y) {
				return new VersionComparisonResult(x < y ? -1 : 1, i);
			}
		}
		return new VersionComparisonResult(0, -1);
	}

	private static int[] parseVersion(String version) {
		if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("Not a version string: " + version);
		}
		String[] parts = version.split("\\.");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// A part too large for an int throws NumberFormatException, an IllegalArgumentException.
			result[i] = Integer.parseInt(parts[i]);
		}
		return result;
	}

	/**
	 * True when the span only touches the range at one of its edges, without overlapping it.
	 */
	public static boolean isSpanAdjacentToRange(Spannable spannable, int start, int end, Object span) {
		return spannable.getSpanEnd(span) == start || spannable.getSpanStart(span) == end;
	}

	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Mode for the SDK's shared preferences. Where the platform has it, multi-process mode makes a
	 * read see values that a service in another process of the app wrote.
	 */
	@SuppressWarnings("deprecation")
	public static int getSharedPreferencesFlags() {
		int flags = Context.MODE_PRIVATE;
		if (isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			flags |= Context.MODE_MULTI_PROCESS;
		}
		return flags;
	}

	/**
	 * Returns the type name of the connected network (such as "WIFI" or "MOBILE"), or null when
	 * there is no connection or the app may not read the network state.
	 */
	@SuppressWarnings("deprecation")
	public static String isInternetAvailable(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		return info.getTypeName();
	}
}
