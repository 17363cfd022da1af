/*
 * Runs TeltevikPhraseReplacementData.parseData on a background thread, then hands the resulting
 * JsonParser to setNewParser on the UI thread. The stored arguments are read only by
 * doInBackground.
 */
package com.teltevik.data;

import android.os.AsyncTask;

import com.teltevik.Log;

import java.io.InputStream;

public class ParseKeywordsFileTask extends AsyncTask<Void, Void, JsonParser> {

    private static final String TAG = "ParseKeywordsFileTask";

    private TeltevikStorageManager mStorageManager;
    private boolean mResultOfUpdate;
    private InputStream mInputStream;

    /**
     * The arguments are passed unchanged to TeltevikPhraseReplacementData.parseData. This task
     * never closes inputStream.
     */
    public ParseKeywordsFileTask(TeltevikStorageManager storageManager, InputStream inputStream, boolean resultOfUpdate) {
        mStorageManager = storageManager;
        mResultOfUpdate = resultOfUpdate;
        mInputStream = inputStream;
    }

    @Override
    protected JsonParser doInBackground(Void... params) {
        // A Throwable from parsing yields null, so no new parser is installed.
        JsonParser result = null;
        try {
            Log.i(TAG, "Parsing Keywords file");
            result = TeltevikPhraseReplacementData.parseData(mResultOfUpdate, mStorageManager, mInputStream);
            Log.i(TAG, "Finished parsing Keywords file");
        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught exception in doInBackground", ex);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JsonParser result) {

        try {
            Log.i(TAG, "Switching parser in the TeltevikPhraseReplacementData");

            // Only a non-null parser is passed on; a null result is just logged, and this task
            // makes no other change to TeltevikPhraseReplacementData.
            if (result == null) {
                Log.e(true, TAG, "parser is null");
            } else {
                TeltevikPhraseReplacementData.setNewParser(result);
            }

        } catch (Throwable ex) {
            Log.e(true, TAG, "Caught exception in onPostExecute", ex);
        }
    }
}
