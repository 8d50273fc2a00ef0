/* Stand-in for Google Analytics (see GoogleAnalytics). */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only logged here; the library dispatches the hit.
        Log.d("Analytics", screenName + " " + hit);
    }
}
