package com.teltevik.analytics;

import com.teltevik.analytics.models.Context;

/**
 * Gives the properties that are evaluated anew for every payload (such as the session id).
 */
public interface DynamicPropertiesEvaluator {
    Context getGlobalDynamicProperties();
}
