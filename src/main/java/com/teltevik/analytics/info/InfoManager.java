/*
 * Builds one nested JSON map describing the app, device, OS, screen, locale and library. It reads
 * the package manager, the Build constants, the display metrics and the default locale at the time
 * of the call. Each group is filled in its own JsonMap, then nested under a fixed key of the outer
 * map that build returns.
 */
package com.teltevik.analytics.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.teltevik.analytics.models.JsonMap;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Locale;

/**
 * Collects the static information about the app, device and library that goes with every batch.
 */
public class InfoManager {

    public JsonMap build(Context context) {
        JsonMap app = new JsonMap();
        app.put("packageName", context.getPackageName());
        // If the package lookup fails, only a warning is logged, and app keeps just packageName,
        // with no versionName or versionCode keys.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app.put("versionName", packageInfo.versionName);
            app.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            com.teltevik.Log.w(false, "InfoManager", "Could not get package info", e);
        }

        JsonMap device = new JsonMap();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("brand", Build.BRAND);

        JsonMap os = new JsonMap();
        os.put("name", "Android");
        os.put("version", Build.VERSION.RELEASE);
        os.put("sdk", Build.VERSION.SDK_INT);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JsonMap screen = new JsonMap();
        screen.put("width", metrics.widthPixels);
        screen.put("height", metrics.heightPixels);
        // The float density is stored as a string, so 2.625 becomes "2.625".
        screen.put("density", String.valueOf(metrics.density));

        JsonMap library = new JsonMap();
        library.put("name", "teltevik-android");
        library.put("version", TeltevikServiceUtils.SDK_VERSION);

        JsonMap info = new JsonMap();
        info.put("app", app);
        info.put("device", device);
        info.put("os", os);
        info.put("screen", screen);
        // Uses Locale's toString form, e.g. "en_US".
        info.put("locale", Locale.getDefault().toString());
        info.put("library", library);
        return info;
    }
}
