/*
 * Builds the configuration map stored under the key "config" that getKey returns. The app id and
 * version fields come from the private config singleton and the SDK version from a constant. The
 * config and keywords versions are read from shared preferences, so a payload records the versions
 * it was made under.
 */
package com.teltevik.analytics.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Utils;
import com.teltevik.analytics.models.JsonMap;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

/**
 * The configuration a payload was made under: app id, SDK version and the stored config and
 * keywords versions.
 */
public class Config {

    public static String getKey() {
        return "config";
    }

    public static JsonMap get(Context context) {
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        JsonMap info = new JsonMap();
        info.put("appId", config.appId);
        info.put("sdkVersion", TeltevikServiceUtils.SDK_VERSION);
        // The version is sent as its string form, whatever its stored type.
        info.put("version", String.valueOf(config.version));
        info.put("versionName", config.versionName);
        // Both stored versions read as "0.0" when never saved, so the map always holds these two
        // keys.
        info.put("configVersion", prefs.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0"));
        info.put("keywordsVersion", prefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0"));
        return info;
    }
}
