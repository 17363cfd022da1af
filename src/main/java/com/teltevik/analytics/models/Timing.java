/*
 * Builds a timing payload: the interval in milliseconds and its event properties, after the common
 * payload fields.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

/** A measured time in milliseconds. */
public class Timing extends BasePayload {

    public Timing(long interval, EventProperties properties, Calendar timestamp, Context context) {
        super("timing", timestamp, context);
        put("interval", interval);
        put("properties", properties);
    }
}
