/*
 * Creates a new TeltevikPrivateConfig in doInBackground on a background thread and passes it to
 * setNewInstance in onPostExecute on the UI thread.
 */
package com.teltevik.data;

import android.os.AsyncTask;

import com.teltevik.Log;

public class ParseConfigFileTask extends AsyncTask<Void, Void, TeltevikPrivateConfig> {

    private static final String TAG = "ParseConfigFileTask";

    public ParseConfigFileTask() {
    }

    @Override
    protected TeltevikPrivateConfig doInBackground(Void... params) {
        // Any Throwable, including errors, yields null, which onPostExecute logs instead of
        // installing.
        TeltevikPrivateConfig result = null;
        try {
            Log.i(TAG, "Parsing config file");
            result = TeltevikPrivateConfig.createNewInstance();
            Log.i(TAG, "Finished parsing Keywords file");
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught exception in doInBackground", ex);
        }
        return result;
    }

    @Override
    protected void onPostExecute(TeltevikPrivateConfig result) {
        try {
            Log.i(TAG, "Switching configs");
            if (result == null) {
                Log.e(true, TAG, "parser is null");
            } else {
                TeltevikPrivateConfig.setNewInstance(result);
            }
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught exception in onPostExecute", ex);
        }
    }
}
