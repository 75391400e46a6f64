/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): send logs the hit it gets.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.logging.Logger;

public class Tracker {
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean anonymizeIp;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void setAnonymizeIp(boolean anonymize) {
        anonymizeIp = anonymize;
    }

    /**
     * This only logs the hit, unlike the library's Tracker, which queues it for dispatch.
     */
    public void send(Map<String, String> hit) {
        Logger.getLogger("GoogleAnalytics").info("hit for " + trackingId + " (anonymize ip: " + anonymizeIp
                + ", exception reporting: " + exceptionReporting + "): " + hit);
    }
}
