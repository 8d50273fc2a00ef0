/* Stand-in for Google Mobile Ads: no ad network is reached; ads are placeholders. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
