package com.teltevik.analytics.models;

import java.util.Calendar;

/** A track-like payload of the "log" type. */
public class Log extends BasePayload {

    public Log(EventProperties properties, Calendar timestamp, Context context) {
        super("log", timestamp, context);
        put("properties", properties);
    }
}
