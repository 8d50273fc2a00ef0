/*
 * Stand-in for the Facebook SDK (its Like button and app events need Facebook's servers, which
 * are not reached here): initialisation only keeps the application id.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static String applicationId;

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
