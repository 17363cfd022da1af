package com.teltevik.data;

import android.content.SharedPreferences;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * What the edit text tutorial has done so far, kept in the library's shared preferences.
 */
public class TutorialsData {

    private static final String TAG = "TutorialsData";
    private static final String KEY_TIMES_SHOWED_EDIT_TEXT_TUTORIAL = "com.teltevik.TIMES_SHOWED_EDIT_TEXT_TUTORIAL";
    private static final String KEY_TIMES_USER_CLICKED_ON_SUGGESTIONS = "com.teltevik.TIMES_USER_CLICKED_ON_SUGGESTIONS";
    private static final String KEY_STRING_LIST_PREFIX = "com.teltevik.TUTORIAL_LIST.";

    private static SharedPreferences getPreferences() {
        return TeltevikStatics.getContext().getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES,
                Utils.getSharedPreferencesFlags());
    }

    public static int timesShowedEditTextTutorial() {
        return getPreferences().getInt(KEY_TIMES_SHOWED_EDIT_TEXT_TUTORIAL, 0);
    }

    /**
     * Records one more showing of the tutorial after the given number of earlier ones.
     */
    public static void reportShowEditTextTutorial(int timesShowedBefore) {
        getPreferences().edit().putInt(KEY_TIMES_SHOWED_EDIT_TEXT_TUTORIAL, timesShowedBefore + 1).commit();
    }

    public static int getTimesUserClickedOnSuggestions() {
        return getPreferences().getInt(KEY_TIMES_USER_CLICKED_ON_SUGGESTIONS, 0);
    }

    public static void setTimesUserClickedOnSuggestions(int times) {
        getPreferences().edit().putInt(KEY_TIMES_USER_CLICKED_ON_SUGGESTIONS, times).commit();
    }

    /**
     * The list stored under the name, in the order stored; empty when there is none.
     */
    public static ArrayList<String> getStringList(String name) {
        ArrayList<String> result = new ArrayList<String>();
        String stored = getPreferences().getString(KEY_STRING_LIST_PREFIX + name, null);
        if (stored == null) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.w(true, TAG, "Could not read the stored list: " + name, e);
        }
        return result;
    }

    public static void setStringList(String name, List<String> list) {
        getPreferences().edit().putString(KEY_STRING_LIST_PREFIX + name, new JSONArray(list).toString()).commit();
    }
}
