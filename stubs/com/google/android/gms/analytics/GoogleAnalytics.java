/* Stand-in for Google Analytics: hits are only logged. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * configResId is ignored; no tracker configuration is read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }
}
