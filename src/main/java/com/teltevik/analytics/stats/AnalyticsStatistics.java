/*
 * Accumulates statistics by name in one map. Each public update method passes a fixed name to the
 * synchronized update, which keeps a count and a running sum, so an average is the sum divided by
 * the count.
 */
package com.teltevik.analytics.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts and sums of what the analytics pipeline did: {count, sum} per statistic name.
 */
public class AnalyticsStatistics {

    private final Map<String, double[]> mStatistics = new HashMap<String, double[]>();

    /**
     * Synchronized because the get-then-put and the array increments are not atomic on the shared
     * HashMap.
     */
    private synchronized void update(String name, double value) {
        double[] statistic = mStatistics.get(name);
        // A name's first update creates a {0, 0} entry; for example, updates of 3 and then 5 leave
        // {2, 8}.
        if (statistic == null) {
            statistic = new double[2];
            mStatistics.put(name, statistic);
        }
        statistic[0]++;
        statistic[1] += value;
    }

    public void updateIdentifies(double value) { update("Identifies", value); }

    public void updateTracks(double value) { update("Tracks", value); }

    public void updateScreens(double value) { update("Screens", value); }

    public void updateTiming(double value) { update("Timing", value); }

    public void updateAlias(double value) { update("Alias", value); }

    public void updateInsertAttempts(double value) { update("Insert Attempts", value); }

    public void updateInsertTime(double value) { update("Insert Time", value); }

    public void updateFlushAttempts(double value) { update("Flush Attempts", value); }

    public void updateFlushTime(double value) { update("Flush Time", value); }

    public void updateRequestTime(double value) { update("Request Time", value); }

    public void updateSuccessful(double value) { update("Successful", value); }

    public void updateFailed(double value) { update("Failed", value); }
}
