/*
 * Hands out one Google Analytics tracker shared by all callers, created on the first request from
 * the analytics XML resource, with the library logger set to verbose at that moment.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import eu.ixtetro.NativeMedAbbrevLib.R;

public class Analytics {
    private static Tracker tracker = null;


    public static Tracker getTracker(Activity activity) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
            tracker = analytics.newTracker(R.xml.analytics);

            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        }

        return tracker;
    }

}
