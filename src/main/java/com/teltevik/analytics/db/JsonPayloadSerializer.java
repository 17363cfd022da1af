package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import org.json.JSONException;

/**
 * Turns payloads into the JSON text that is stored and sent, and stored text back into payloads.
 */
public class JsonPayloadSerializer {

    public String serialize(BasePayload payload) {
        return payload.toString();
    }

    public BasePayload deserialize(String json) throws JSONException {
        return new BasePayload(json);
    }
}
