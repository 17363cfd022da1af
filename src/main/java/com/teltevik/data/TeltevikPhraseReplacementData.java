package com.teltevik.data;

import com.teltevik.Log;
import com.teltevik.analytics.AnalyticsReporter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the parser in use. Until keywords are loaded it is an empty parser of version "0.0".
 */
public class TeltevikPhraseReplacementData {

    private static final String TAG = "TeltevikPhraseReplacementData";

    private static volatile JsonParser sParser = new JsonParser();

    public static JsonParser getDataParser() {
        return sParser;
    }

    /**
     * Builds a new parser from the stream when given (which is closed here), else from the stored
     * keywords file. The parser in use is not touched.
     */
    static JsonParser parseData(boolean resultOfUpdate, TeltevikStorageManager storageManager, InputStream inputStream) {
        JsonParser parser = new JsonParser();
        try {
            parser.parseDataFile(resultOfUpdate, storageManager, inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(false, TAG, "Could not close the keywords stream", e);
                }
            }
        }
        return parser;
    }

    static void setNewParser(JsonParser parser) {
        String oldVersion = sParser.getKeywordsVersion();
        sParser = parser;
        Log.i(TAG, "Switched keywords version " + oldVersion + " to " + parser.getKeywordsVersion());
        if (AnalyticsReporter.isInitialized()) {
            AnalyticsReporter.reportFinishedProcessingKeywordsVersion(oldVersion, parser.getKeywordsVersion());
        }
    }
}
