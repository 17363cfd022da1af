/*
 * Sends request bodies over HttpURLConnection. send POSTs JSON, or XML when airbreak is set, and
 * sendAmazonS3 PUTs JSON under a fresh object name. Both go through request, which writes the
 * UTF-8 body, checks the status and reads the reply to its end. Any IOException or non-2xx status
 * yields false, so callers see only success or failure.
 */
package com.teltevik.analytics.request;

import android.content.Context;

import com.teltevik.Log;
import com.teltevik.service.utils.TeltevikServiceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * IRequester over HttpURLConnection. A request succeeds only when the server answers 2xx.
 */
public class BasicRequester implements IRequester {
    private static final String TAG = "BasicRequester";

    private final Context mContext;

    public BasicRequester(Context context) {
        mContext = context;
    }

    @Override
    public boolean send(String body, String url, boolean airbreak) {
        return request("POST", url, body, airbreak ? "text/xml; charset=utf-8" : "application/json; charset=utf-8");
    }

    @Override
    public boolean sendAmazonS3(String body, String url) {
        // The url is used as a prefix: a random UUID and ".json" are appended, so each call writes
        // a new object.
        return request("PUT", url + UUID.randomUUID() + ".json", body, "application/json; charset=utf-8");
    }

    private boolean request(String method, String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TeltevikServiceUtils.CONNECTION_TIMEOUT);
            connection.setReadTimeout(TeltevikServiceUtils.READ_TIMEOUT);
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("User-Agent", "Teltevik/" + TeltevikServiceUtils.SDK_VERSION + " (" + mContext.getPackageName() + ")");
            // The length is counted in UTF-8 bytes, not chars, so fixed-length streaming declares
            // the exact size; for example "é" counts as 2.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            // The body stream is closed before getResponseCode, which completes the request.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, for example 301 or 500, returns false without reading
            // the reply.
            if (code < 200 || code >= 300) {
                Log.w(false, TAG, method + " " + url + " answered " + code);
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                while (in.read() != -1) {
                    // The answer is read to the end before the connection is closed.
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.w(false, TAG, method + " " + url + " failed", e);
            return false;
        } finally {
            // connection stays null when the URL is malformed or openConnection throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
