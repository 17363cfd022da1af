package com.teltevik.analytics.models;

import org.json.JSONArray;

import java.util.List;

/**
 * The request body of one flush: the payloads under "batch" and the global context.
 */
public class Batch extends JsonMap {

    public Batch(List<BasePayload> payloads) {
        put("batch", new JSONArray(payloads));
    }

    public void setContext(Context context) {
        put("context", context);
    }
}
