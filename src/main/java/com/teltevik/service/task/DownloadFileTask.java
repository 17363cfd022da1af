/*
 * Downloads one URL to a file path with retries. Each attempt writes to a sibling "_temp" file and
 * renames it into place only after the whole body was read. The renamed file's MD5 is then checked
 * against the expected value, and only a passing file increases the shared FileDownloadCounter's
 * file and byte counts. A failed attempt is logged, anything at the target path is deleted, and
 * the thread sleeps before the next attempt. After NUM_OF_DOWNLOAD_RETRIES failures innerRun
 * returns with no file at the target path and nothing thrown to its caller.
 */
package com.teltevik.service.task;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.Utils;
import com.teltevik.analytics.AnalyticsReporter;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.service.helper.AssetsHelper;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends NonThrowingRunnable {

    private static final String TAG = "DownloadFileTask";
    private String mTempFilePath;
    private String mFilePath;
    private String mUrl;
    private Context mContext;
    private FileDownloadCounter mDownloadCounter;
    private String mExpectedMd5;

    public DownloadFileTask(Context context, String url, String expectedMd5, String filePath, FileDownloadCounter downlaodCounter) {
        super(TAG, "", "");
        this.mUrl = url;
        this.mExpectedMd5 = expectedMd5;
        // The temp path is the target plus "_temp", so for example a/b.png becomes a/b.png_temp in
        // the same directory as the target.
        this.mTempFilePath = filePath + "_temp";
        this.mFilePath = filePath;
        this.mDownloadCounter = downlaodCounter;
        this.mContext = context;
    }

    @Override
    public void innerRun() {

        // Attempts are numbered from 1 to NUM_OF_DOWNLOAD_RETRIES inclusive, so 3 gives three
        // attempts and a value below 1 gives none. A verified download leaves through the return
        // further down.
        for (int numOfRetries = 1; TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES >= numOfRetries; numOfRetries++) {
            try {
                try {

                    Log.v(TAG, "Downloading file: " + mUrl + ". Retry number: " + numOfRetries + " out of possible " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES);
                    Long startTime = System.currentTimeMillis();
                    File tempFile = new File(mTempFilePath);
                    File file = new File(mFilePath);

                    // Leftovers from an earlier attempt or run are removed first. A failed delete
                    // becomes an IOException and counts as a failed attempt.
                    if (tempFile.exists()) {
                        Log.i(TAG, "Deleting temp file: " + mTempFilePath);
                        boolean result = tempFile.delete();
                        if (!result) {
                            throw new IOException("Failed to delete temp file: " + mTempFilePath);
                        }
                    }

                    // The old target is deleted before downloading, so an attempt that fails
                    // leaves no file at mFilePath instead of the older copy.
                    if (file.exists()) {
                        Log.i(TAG, "Deleting file: " + mFilePath);
                        boolean result = file.delete();
                        if (!result) {
                            throw new IOException("Failed to delete file: " + mFilePath);
                        }
                    }

                    URL url = new URL(mUrl);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(TeltevikServiceUtils.CONNECTION_TIMEOUT);
                    connection.setReadTimeout(TeltevikServiceUtils.READ_TIMEOUT);
                    // These headers ask caches along the way not to serve a stored copy.
                    connection.setRequestProperty("Cache-Control", "max-age=0, no-cache, no-store");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.connect();
                    InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                    OutputStream output = new FileOutputStream(mTempFilePath);
                    byte data[] = new byte[1024];
                    int byteWritten;
                    // totalCount is an int, so it holds sizes only up to Integer.MAX_VALUE bytes.
                    int totalCount = 0;
                    try {
                        while ((byteWritten = input.read(data)) != -1) {
                            output.write(data, 0, byteWritten);
                            totalCount += byteWritten;
                        }
                        // The timing event is sent before the flush and carries the byte count as
                        // its label.
                        AnalyticsReporter.ReportTiming(TeltevikConfiguration.Verbosity.Statistical, startTime, "Performance", "Download Asset Time", String.valueOf(totalCount), TAG, "file size");
                        Log.v(TAG, "Downloaded file: " + mUrl);
                        output.flush();
                    } finally {
                        // Closed on a failed read or write too, before the next try opens new ones.
                        output.close();
                        input.close();
                    }

                    // If the temp file is missing once its stream has closed, the attempt fails
                    // with an IOException.
                    if (tempFile.exists()) {
                        Log.v(TAG, "Renaming temp file: " + mTempFilePath + " to: " + mFilePath);
                        // renameTo reports failure by returning false rather than by throwing, so
                        // a false result becomes an IOException and the attempt is retried.
                        boolean result = tempFile.renameTo(file);
                        if (!result) {
                            throw new IOException("Failed to rename temp file: " + mTempFilePath + " to: " + mFilePath);
                        }

                        // The check runs on the renamed file, so on a mismatch the bad file sits
                        // at mFilePath until the cleanup after the catch blocks deletes it.
                        if (!AssetsHelper.checkMD5(mExpectedMd5, file)) {
                            throw new IOException("File failed MD5 check after download: " + mFilePath);
                        }

                        // The counters change only for a verified file, and the return also skips
                        // the sleep.
                        mDownloadCounter.incrementDownloadCount();
                        mDownloadCounter.incrementByteCount(totalCount);
                        return;
                    } else {
                        throw new IOException("Temp file doesn't exist after download: " + mTempFilePath);
                    }


                } catch (java.io.IOException e) {
                    // The null result, meaning no connection, only changes the log call's first
                    // argument: true when a network interface name is returned, false when the
                    // failure is expected because the device is offline.
                    String networkInterface = Utils.isInternetAvailable(mContext);
                    if (networkInterface != null) {
                        Log.w(true, TAG, "IO Exception downloading file " + mUrl + " Retry number: " + numOfRetries
                                + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES + " Network interface: " + networkInterface, e);
                    } else {
                        Log.w(false, TAG, "IO Exception downloading file, but there is no internet connection, so that's expected. URL: " + mUrl + " Retry number: " + numOfRetries
                                + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, e);
                    }
                } catch (Exception e) {
                    Log.w(true, TAG, "Exception while downloading file: " + mUrl + " Retry number: " + numOfRetries
                            + " out of: " + TeltevikServiceUtils.NUM_OF_DOWNLOAD_RETRIES, e);
                }

                // Reached after any caught failure. It removes a renamed file that failed the MD5
                // check, or anything else at the target path. A leftover temp file is deleted at
                // the start of the next attempt.
                File file = new File(mFilePath);
                if (file.exists()) {
                    Log.w(false, TAG, "Deleting file because there was an error downloading it: " + mUrl);
                    boolean result = file.delete();
                    if (!result) {
                        Log.w(true, TAG, "Failed to delete file after failed download: " + mFilePath);
                    }
                }
            } catch (Throwable ex) {
                // Throwables from outside the inner handlers, for example from the cleanup above,
                // are logged and the loop goes on to the next attempt.
                Log.e(true, TAG, "Encountered and unexpected error while downloading a file: " + mUrl + " to location on device: " + mFilePath, ex);
            }

            // The sleep also follows the last failed attempt, so a download that never succeeds
            // returns one interval after its final try. If the sleep is interrupted, this is
            // logged and the next attempt starts at once.
            try {
                Thread.sleep(TeltevikServiceUtils.INTERVAL_BETWEEN_DOWNLOAD_RETRY_MILLIS);
            } catch (InterruptedException e) {
                Log.w(true, TAG, "Thread interrupted while waiting for next retry downloading file: " + mUrl, e);
            }
        }

    }
}
