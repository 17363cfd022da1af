package com.teltevik.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.data.TeltevikStorageManager;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.task.DownloadFileTask;
import com.teltevik.service.task.FileDownloadCounter;
import com.teltevik.service.utils.TeltevikServiceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Syncs the configuration, the icon assets and the keywords with the backend server
 * (TeltevikPrivateConfig.baseApiUrl). New documents are stored in the keywords dir and their
 * versions published in the shared preferences, where the change listener picks them up.
 */
public class TeltevikIntentService extends WakefulIntentService {

    private static final String TAG = "TeltevikIntentService";
    private static final String CONFIG_FILE = "config";

    public TeltevikIntentService() {
        super(TAG);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        Context context = getApplicationContext();
        Log.i(TAG, "Syncing with the Teltevik backend server. Action: " + intent.getAction());
        try {
            TeltevikStorageManager storageManager = TeltevikStorageManager.getInstance(context);
            SharedPreferences prefs = context.getSharedPreferences(TeltevikServiceUtils.SHARED_PREFERENCES, Utils.getSharedPreferencesFlags());

            String oldVersion = prefs.getString(TeltevikServiceUtils.KEY_CONFIG_VERSION, "0.0");
            String newVersion = fetchAndStore(prefs, TeltevikServiceUtils.getConfigUrl(), new File(storageManager.getKeywordsDir(), CONFIG_FILE),
                    TeltevikServiceUtils.KEY_CONFIG_ETAG, TeltevikServiceUtils.KEY_CONFIG_VERSION);
            if (newVersion != null) {
                AnalyticsReporter.reportUpdatedConfigVersion(oldVersion, newVersion);
            }

            // The icons come first: for keywords of any version but 6.1 the drawables cache reads
            // them from the assets dir, so they must be there before the keywords version is published.
            if (!syncAssets(context, prefs, storageManager.getAssetsDir())) {
                return;
            }

            oldVersion = prefs.getString(TeltevikServiceUtils.KEY_KEYWORDS_VERSION, "0.0");
            newVersion = fetchAndStore(prefs, TeltevikServiceUtils.getKeywordsUrl(), new File(storageManager.getKeywordsDir(), TeltevikServiceUtils.KEYWORDS_FILE),
                    TeltevikServiceUtils.KEY_KEYWORDS_ETAG, TeltevikServiceUtils.KEY_KEYWORDS_VERSION);
            if (newVersion != null) {
                AnalyticsReporter.reportUpdatedKeywordsVersion(oldVersion, newVersion);
            }

            TeltevikServiceUtils.setLastSuccessfulUpdate(context, System.currentTimeMillis());
        } catch (Exception e) {
            String networkInterface = Utils.isInternetAvailable(context);
            Log.w(networkInterface != null, TAG, "Sync with the backend server failed. Network interface: " + networkInterface, e);
        }
    }

    /**
     * Returns the version of the new document stored, or null when the server answered 304.
     */
    private static String fetchAndStore(SharedPreferences prefs, String url, File file, String etagKey, String versionKey) throws Exception {
        // The ETag is sent only while the stored file is there, so a lost file is fetched again.
        String[] response = get(url, file.exists() ? prefs.getString(etagKey, null) : null);
        if (TeltevikServiceUtils.NO_CHANGE_JSON_RESPONSE_STRING.equals(response[0])) {
            Log.i(TAG, "No change in: " + url);
            return null;
        }
        String version = new JSONObject(response[0]).getString("version");
        File tempFile = new File(file.getPath() + "_temp");
        FileOutputStream output = new FileOutputStream(tempFile);
        try {
            output.write(response[0].getBytes("UTF-8"));
        } finally {
            output.close();
        }
        if (!tempFile.renameTo(file)) {
            throw new IOException("Failed to rename temp file: " + tempFile + " to: " + file);
        }
        Log.i(TAG, "Stored version " + version + " from: " + url);
        prefs.edit().putString(etagKey, response[1]).putString(versionKey, version).commit();
        return version;
    }

    /**
     * Downloads the listed files whose MD5 differs from the stored copy. Returns true, after
     * publishing the assets version, only when every listed file is in place.
     */
    private static boolean syncAssets(Context context, SharedPreferences prefs, File assetsDir) throws Exception {
        JSONObject document = new JSONObject(get(TeltevikServiceUtils.getAssetsUrl(), null)[0]);
        JSONArray files = document.getJSONArray("files");
        FileDownloadCounter counter = new FileDownloadCounter();
        int needed = 0;
        long startTime = System.currentTimeMillis();
        ExecutorService pool = Executors.newFixedThreadPool(TeltevikServiceUtils.THREAD_POOL_SIZE);
        try {
            for (int i = 0; i < files.length(); i++) {
                String name = files.getJSONObject(i).getString("name");
                String md5 = files.getJSONObject(i).getString("md5");
                File file = new File(assetsDir, name);
                if (AssetsHelper.checkMD5(md5, file)) {
                    continue;
                }
                needed++;
                pool.execute(new DownloadFileTask(context, TeltevikServiceUtils.getAssetsUrl() + "/" + Uri.encode(name), md5, file.getAbsolutePath(), counter));
            }
        } finally {
            pool.shutdown();
        }
        if (!pool.awaitTermination(TeltevikServiceUtils.ASSETS_DOWNLOAD_TIMEOUT, TimeUnit.MILLISECONDS)) {
            pool.shutdownNow();
        }
        Log.i(TAG, "Downloaded " + counter.getDownloadCount() + " of " + needed + " asset files (" + counter.getByteCount()
                + " bytes) in " + (System.currentTimeMillis() - startTime) + " ms");
        if (counter.getDownloadCount() < needed) {
            Log.w(true, TAG, "Not all asset files were downloaded, so the assets version is not updated");
            return false;
        }
        prefs.edit().putString(TeltevikServiceUtils.KEY_ASSETS_VERSION, document.getString("version")).commit();
        return true;
    }

    /**
     * Returns {body, ETag}, or {NO_CHANGE_JSON_RESPONSE_STRING, etag} when the server answers 304.
     */
    private static String[] get(String url, String etag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TeltevikServiceUtils.CONNECTION_TIMEOUT);
            connection.setReadTimeout(TeltevikServiceUtils.READ_TIMEOUT);
            connection.setUseCaches(false);
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new String[]{TeltevikServiceUtils.NO_CHANGE_JSON_RESPONSE_STRING, etag};
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + code + " for: " + url);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            input.close();
            return new String[]{body.toString("UTF-8"), connection.getHeaderField("ETag")};
        } finally {
            connection.disconnect();
        }
    }
}
