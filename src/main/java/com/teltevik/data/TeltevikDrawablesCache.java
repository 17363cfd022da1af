package com.teltevik.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import teltevik.android.support.v4.util.LruCache;

import com.teltevik.Log;
import com.teltevik.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

// Implementation of a cache for storing and retrieving drawables from.
public class TeltevikDrawablesCache extends LruCache<String, Drawable> {

	/**
	 * Each cache gets 1/16 of the maximum heap in KB. A 256 MB heap gives 262144 / 16 = 16384 KB.
	 * There is one cache per size and view name, so the total can be several times this.
	 */
	private static final int MEM_SIZE_FACTOR = 16;
	/**
	 * Sentinel that must be passed for both width and height to get the image's own size.
	 */
	public static final int USE_INTRINSIC_SIZE = -2;
	private static final String TAG = "Drawables Cache";
	private static final String TELTEVIK = "teltevik";

	private static Context sContext;

	public static void forceInit(Context applicationContext) {
		if (sInstances != null){
			Log.e(true, TAG, "Calling init of Drawables Cache more than once");
		}

		sInstances = new HashMap<String, TeltevikDrawablesCache>();
		sContext = applicationContext;
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(String key, Drawable d) {
		// Assumes every entry is a BitmapDrawable, which holds for getDrawable, the only place
		// that puts. Sizes are in KB to match calculateCacheSize.
		BitmapDrawable bd = (BitmapDrawable)d;
		Bitmap b = bd.getBitmap();
		int result = 0;
		if (Utils.isAndroidVersionAtLeast(Build.VERSION_CODES.HONEYCOMB_MR1)) {
			// A 100x100 ARGB_8888 bitmap is 40000 bytes, counted as 39 KB. Bitmaps under 1 KB
			// count as 0.
			result = b.getByteCount() / 1024;
		} else {
			// getByteCount is unavailable before Honeycomb MR1. Row bytes times height gives the
			// same figure.
			result = b.getRowBytes() * b.getHeight() / 1024;
		}
		return result;
	}

	public static boolean doesDrawableExist(String iconId) {
		File file = getAssetFile(iconId);
		if (file == null) {
			return false;
		}

		// A null file means storage is unavailable, so the icon is reported missing.
		return file.exists();
	}

	public static Drawable getDrawable(
			String imageName,
			int width, int height,
			boolean doNotSetBounds,
			String viewName) {
		try {
			TeltevikDrawablesCache cache = getInstance(width, height, viewName);

			Drawable d = cache.get(imageName);
			if (d != null) {
				return d;
			}

			Log.d(TAG, "icons cache miss: " + imageName);
			File assetFile = getAssetFile(imageName);

			// With the keywords file of the new dynamic system the icons are
			// not taken from storage but from the pre-installed assets.
			InputStream is = null;
			// With keywords version 6.1, icons come only from the bundled assets, even if a stored
			// file exists.
			if (TeltevikPhraseReplacementData.getDataParser().getKeywordsVersion()
					.equals("6.1")) {
				assetFile = null;
			}

			if (assetFile == null || !assetFile.exists()) {
				Log.w(false,
						TAG,
						"Icon file doesn't exist, so trying to get from pre-installed assets: "
						+ (assetFile == null ? imageName : assetFile
								.getAbsolutePath())
								+ " . Storage available: " + (assetFile != null));
				assetFile = null;
				// Load from assets (throws if it couldn't get the file)
				try {
					is = sContext.getAssets().open(TELTEVIK + "/" + imageName);
				} catch (Throwable t) {
				}
				// open throws for a missing asset, so a null stream here means the asset could not
				// be read.
				if (is == null) {
					Log.w(true,
							TAG,
							"Icon file doesn't exist in assets too: "
							+ (assetFile == null ? imageName : assetFile
									.getAbsolutePath())
									+ " . Storage available: ");
					return null;
				}
			}

			Bitmap b = null;
			try{
				// The file path is used when there is one. Otherwise the bundled asset stream is
				// decoded.
				b = decodeSampledBitmapFromFile(assetFile == null ? null:assetFile.getAbsolutePath(), is, width, height);
			}
			catch (OutOfMemoryError ex){
				//TODO: do something nice for out of memory exceptions: release from cache and try again
				System.gc();
				Log.e(true, TAG, "Could not create bitmap because not enough memory: " + (assetFile == null ? imageName : assetFile.getAbsolutePath())); 
				return null;
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.w(false, TAG, "Could not close the icon stream", e);
					}
				}
			}

			if (b != null) {
				d = new BitmapDrawable(sContext.getResources(), b);
				if (!doNotSetBounds) {
					// The own size is used only when both sides are the sentinel. Otherwise the
					// shorter side is scaled to keep the aspect ratio.
					if (width == USE_INTRINSIC_SIZE
							&& height == USE_INTRINSIC_SIZE) {
						width = d.getIntrinsicWidth();
						height = d.getIntrinsicHeight();
					} else {
						height = getIconHeight(d, height);
						width = getIconWidth(d, width);
					}
					Log.v(TAG, "Setting height and width to be - w: " + width
							+ ". h: " + height);
					d.setBounds(0, 0, width, height);
				}

				// cache the drawable unless the device is low on memory
				if (!TeltevikPrivateConfig.getInstance().isLowMemoryDevice())
				{
					cache.put(imageName, d);
				}

				return d;
			} else {
				Log.e(true,
						TAG,
						"Could not create bitmap even though file exists in path: "
								+ (assetFile == null ? imageName : assetFile
										.getAbsolutePath()));
				return null;
			}
		} catch (Throwable t) {
			Log.e(true, TAG, "Caought an Excption in getDrawable", t);
			return null;
		}
	}

	private static int calculateCacheSize() {
		// Use the maximum memory available to the VM, in KB.
		int maxMem = (int) (Runtime.getRuntime().maxMemory() / 1024);

		final int cacheSize = maxMem / MEM_SIZE_FACTOR;
		Log.v(TAG, "Calculated cache size: " + cacheSize + " KB");
		return cacheSize;
	}

	private TeltevikDrawablesCache() {
		// Constructor is private so use the factory method
		// getInstance() to create a new instance
		super(calculateCacheSize());
	}

	// Caches by view size and view name.
	private static HashMap<String, TeltevikDrawablesCache> sInstances;

	private static TeltevikDrawablesCache getInstance(int width, int height,
			String viewName) {
		// Key example: 48, 48 and "list" give "48-48-list". Locale.US keeps the digits ASCII.
		String viewSize = String.format(Locale.US, "%d-%d-%s", width, height,
				viewName);
		TeltevikDrawablesCache cache = sInstances.get(viewSize);
		if (cache == null) {
			cache = createNew(width, height, viewName);
			sInstances.put(viewSize, cache);
		}

		return cache;
	}

	private static TeltevikDrawablesCache createNew(int width, int height,
			String viewName) {
		Log.i(TAG, "Creating new Drawables cache for size: " + width + "X"
				+ height + ". And for view name: " + viewName);

		return new TeltevikDrawablesCache();
	}

	private static Bitmap decodeSampledBitmapFromFile(String path,
			InputStream is,
			final int maxWidth, final int maxHeight) {
		
		BitmapFactory.Options orig = new BitmapFactory.Options();
		int sampleSize = 1;

		// If neither one specified use intrinsic size
		if (maxWidth != USE_INTRINSIC_SIZE || maxHeight != USE_INTRINSIC_SIZE) {
			// First decode with inJustDecodeBounds=true to check dimensions
			orig.inJustDecodeBounds = true;
			if (path != null) {
				BitmapFactory.decodeFile(path, orig);
			} else if (is != null) {
				// The stream is decoded again below, so its start is marked and returned to.
				is.mark(Integer.MAX_VALUE);
				BitmapFactory.decodeStream(is, null, orig);
				try {
					is.reset();
				} catch (IOException e) {
					Log.w(true, TAG, "Could not reset the icon stream", e);
				}
			}
			sampleSize = calculateInSampleSize(orig,
					maxWidth, maxHeight);

			Log.v(TAG,
					"Calculated sample size to be: " + sampleSize + " maxWidth: "
							+ maxWidth + " maxHeight: " + maxHeight
							+ " origWidth: " + orig.outWidth
							+ " origHeight: " + orig.outHeight);
		}

		// Decode bitmap with inSampleSize set

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		if (TeltevikPrivateConfig.getInstance().isLowMemoryDevice()) {
			// ARGB_4444 uses half the bytes per pixel of the default ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}

		Bitmap b = null;
		if (path != null) {
			b = BitmapFactory.decodeFile(path, options);
		} else if (is != null) {
			b = BitmapFactory.decodeStream(is, null, options);
		}

		Log.v(TAG, "Decoded width: " + options.outWidth
				+ " decoded height: " + options.outHeight);

		if (b == null) {
			Log.w(true, TAG, "Could not deode file: " + path
					+ " . Decoded width: " + options.outWidth
					+ " decoded height: " + options.outHeight
					+ ". Calculated sample size to be: " + sampleSize
					+ " maxWidth: " + maxWidth + " maxHeight: "
					+ maxHeight + " origWidth: " + orig.outWidth
					+ " origHeight: " + orig.outHeight);
		}

		return b;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// A sentinel side takes the image's own size, giving a ratio of 1 on that side.
		if (reqHeight == USE_INTRINSIC_SIZE) {
			reqHeight = height;
		}
		if (reqWidth == USE_INTRINSIC_SIZE) {
			reqWidth = width;
		}
		int inSampleSize = 1;

		// A 200x100 image requested at 48x48 gives ratios floor(200/48) = 4 and floor(100/48) = 2.
		// The larger, 4, is used. Because of floor, the result can still exceed the request.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = (int) Math.floor(((float) height / reqHeight));
			final int widthRatio = (int) Math.floor(((float) width / reqWidth));

			// Choose the larger of the two ratios to make sure the image
			// fits
			inSampleSize = heightRatio < widthRatio ? widthRatio: heightRatio;
		}

		// Capped by the configured maximum whatever the ratios.
		return Math.min(inSampleSize,
				TeltevikPrivateConfig.getInstance().maxInSampleSize);
	}

	/**
	 * Returns a path under the assets directory whether or not the file exists. It returns null
	 * only when storage is unavailable.
	 */
	private static File getAssetFile(String imageName) {
		try {
			TeltevikStorageManager sm = TeltevikStorageManager.getInstance(sContext);
			String assetFileFullName = sm.getAssetsDir().getAbsolutePath()
					+ "/" + imageName;
			File assetFile = new File(assetFileFullName);
			return assetFile;
		} catch (IOException e) {
			// This means storage is unavailable
			Log.w(true, TAG, "Storage is unavailable, returning a null file");
			return null;
		}
	}

	private static int getIconHeight(Drawable d, int reqHeight) {
		return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
				reqHeight);
	}

	private static int getIconHeight(int intrinsicWidth, int intrinsicHeight, int reqHeight) {
		if (reqHeight == USE_INTRINSIC_SIZE) {
			reqHeight = intrinsicHeight;
		}

		// Only a wider-than-tall image has its height scaled. Otherwise the request is returned as
		// is.
		if (intrinsicHeight >= intrinsicWidth) {
			// No way to calculate height given what was returned
			return reqHeight;
		} else {
			// Ensure that the new height will maintain the aspect ratio
			// given what was requested
			float aspect = (float) intrinsicHeight / intrinsicWidth;
			// Intrinsic 200x100 with a request of 48 gives aspect 0.5 and height 24.
			int newHeight = Math.round(reqHeight * aspect);
			return newHeight;
		}
	}

	private static int getIconWidth(Drawable d, int reqWidth) {
		return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(), reqWidth);
	}

	private static int getIconWidth(int intrinsicWidth, int intrinsicHeight, int reqWidth) {
		if (reqWidth == USE_INTRINSIC_SIZE) {
			reqWidth = intrinsicWidth;
		}

		// Only a taller-than-wide image has its width scaled.
		if (intrinsicWidth >= intrinsicHeight) {
			// No way to calculate width given what was returned
			return reqWidth;
		} else {
			// Ensure that the new width will maintain the aspect ratio
			// given what was requested
			float aspect = (float) intrinsicWidth / intrinsicHeight;
			// Intrinsic 100x200 with a request of 48 gives aspect 0.5 and width 24.
			int newWidth = Math.round(reqWidth * aspect);
			return newWidth;
		}
	}
}
