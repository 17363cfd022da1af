/*
 * Keeps the recently used icon ids in a static stack, newest on top, and persists them in shared
 * preferences as one string joined by ";;", oldest first. forceInit must run first: it stores the
 * context and loads the saved ids, and addRecentIcon and isEmpty use that state without null
 * checks. getRecentIcons hands the ids out newest first.
 */
package com.teltevik.emoticons.button;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Stack;

public class TeltevikRecentIconsManager {

    private static Context sContext = null;
    private static final String TAG = "TeltevikRecentIconsManager";
    private static final String KEY_RECENT_ICONS = "com.teltevik.RECENT_ICONS_V2";
    private static final String IDS_DIVIDER = ";;";
    /**
     * Bottom holds the oldest id and top the newest; addRecentIcon keeps each id at most once.
     */
    private static Stack<String> sRecentIcons; 

    public static void forceInit(Context context) {
        // A second call only logs a warning, then replaces the context and reloads the ids.
        if (sContext != null) {
            Log.w(true, TAG, "Calling init of " + TeltevikRecentIconsManager.class.getSimpleName() 
                    + " more than once");
        }
        sContext = context;
        populateRecentIds();
    }

    public static void addRecentIcon(long id) {
        String idStr = Long.toString(id);
        // Removing first moves a reused id to the top instead of duplicating it.
        sRecentIcons.remove(idStr);
        sRecentIcons.push(idStr);
        // Oldest ids drop from the bottom until the configured maximum holds; with a maximum of 3,
        // stack [a, b, c] plus d becomes [b, c, d].
        while (sRecentIcons.size() > TeltevikPrivateConfig.getInstance().maxIconsInRecentsTab) {
            sRecentIcons.remove(0);
        }
        SharedPreferences preferences = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        SharedPreferences.Editor e = preferences.edit();
        LinkedHashSet<String> recentIcons = new LinkedHashSet<String>();
        for (int i = 0; i < sRecentIcons.size(); i++) {
            recentIcons.add(sRecentIcons.get(i));
        }
        // When nothing is left, no write happens and the stored string keeps its earlier value.
        if (recentIcons.size() > 0) {
            String ids = convertSetToIdsString(recentIcons);
            e.putString(KEY_RECENT_ICONS, ids);
            // commit writes synchronously; its result is not checked.
            e.commit();
        }
    }

    static boolean isEmpty() {
        return sRecentIcons.isEmpty();
    }

    static String[] getRecentIcons() {
        // Works before initialization too, returning an empty array while the stack is null.
        String[] recentsArray = new String[sRecentIcons == null ? 0 : sRecentIcons.size()];
        if (recentsArray.length > 0) {
            int lastIndex = recentsArray.length - 1;
            // Reverses the stack so index 0 is newest: [c, b, d] gives ["d", "b", "c"].
            for (int i = lastIndex; i > -1; i--) {
                recentsArray[lastIndex-i] = sRecentIcons.get(i); 
            }
            return recentsArray;
        } else {
            return recentsArray;
        }
    }

    private static void populateRecentIds() {
        SharedPreferences prefs = sContext.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());
        if (!prefs.contains(KEY_RECENT_ICONS)) {
            Log.i(TAG, "Shared perfs do not contain a value for recent icons, so this tab will be empty");
        }
        sRecentIcons = new Stack<String>();

        // Ids were stored oldest first, so adding them in order rebuilds the stack with the newest
        // on top.
        String resultString = prefs.getString(KEY_RECENT_ICONS, "");
        if (resultString.length() == 0) {
            return;
        }
        LinkedHashSet<String> result = convertIdsStringToSet(resultString);

        sRecentIcons.addAll(result);
    }

    private static LinkedHashSet<String> convertIdsStringToSet(String idsString) {
        // The divider has no regex meta characters, and split drops trailing empty strings.
        String[] splitIds = idsString.split(IDS_DIVIDER);

        LinkedHashSet<String> result = new LinkedHashSet<String>();
        if (splitIds != null && splitIds.length > 0) {
            result.addAll(Arrays.asList(splitIds));
        } else {
            Log.w(false, TAG, "No ids to extract from ids string:" + idsString);
        }
        return result;
    }

    private static String convertSetToIdsString(LinkedHashSet<String> ids) {
        StringBuilder sb = new StringBuilder("");
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                sb.append(id);
                sb.append(IDS_DIVIDER);
            }
            // Removes the divider left after the last id, so "1;;2;;" becomes "1;;2".
            sb.delete(sb.length() - IDS_DIVIDER.length(), sb.length());
        } else {
            Log.w(false, TAG, "No ids to convert to string:" + ids);
        }
        return sb.toString();
    }
}
