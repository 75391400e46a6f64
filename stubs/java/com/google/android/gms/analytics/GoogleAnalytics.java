/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: only
 * what the share screen calls. It sends nothing; its trackers log the hits they are given.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.logging.Logger;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Only logs; real one sets dispatch timing.
     */
    public void setLocalDispatchPeriod(int seconds) {
        Logger.getLogger("GoogleAnalytics").info("local dispatch period: " + seconds + " s");
    }
}
