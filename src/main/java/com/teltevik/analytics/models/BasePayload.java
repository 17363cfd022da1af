/*
 * Holds one analytics payload as a JSON map: one constructor parses a stored payload, and the
 * other stamps type, timestamp and context before subclasses add their own fields.
 */
package com.teltevik.analytics.models;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One analytics payload: its type, ISO 8601 UTC timestamp and context, plus the type's own fields.
 */
public class BasePayload extends JsonMap {

    public BasePayload(String json) throws JSONException {
        super(json);
    }

    protected BasePayload(String type, Calendar timestamp, Context context) {
        put("type", type);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A null timestamp means now, and time is written in UTC, e.g. 14:05:09.123 local at UTC+2
        // becomes 12:05:09.123Z.
        put("timestamp", format.format((timestamp != null ? timestamp : Calendar.getInstance()).getTime()));
        put("context", context);
    }
}
