package com.teltevik.analytics.models;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The context of a payload or a batch: device and app info, configuration, session id.
 */
public class Context extends JsonMap {

    public Context() {
    }

    public Context(JSONObject info) {
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, info.opt(key));
        }
    }
}
