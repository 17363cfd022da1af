package com.teltevik.data;

public class TeltevikConfiguration {

    /**
     * Levels in rising order; a report passes a threshold when its ordinal is at least the
     * threshold's. A threshold of None lets nothing through.
     */
    public enum Verbosity {
        Verbose,
        Statistical,
        Info,
        Billing,
        Warning,
        Error,
        None
    }
}
