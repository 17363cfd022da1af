/*
 * Builds an alias payload linking newId to previousId, after the common payload fields.
 */
package com.teltevik.analytics.models;

import java.util.Calendar;

public class Alias extends BasePayload {

    public Alias(String newId, String previousId, Calendar timestamp, Context context) {
        super("alias", timestamp, context);
        put("newId", newId);
        put("previousId", previousId);
    }
}
