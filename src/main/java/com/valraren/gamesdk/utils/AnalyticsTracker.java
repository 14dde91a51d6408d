/*
 * Writes analytics calls to the Android log at info level under the tag AnalyticsTracker.
 */
package com.valraren.gamesdk.utils;

import android.app.Activity;
import android.util.Log;

/** Records the analytics events and screens to the log; the tracking service itself is not here. */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    public static void trackEvent(String category, String action, String label) {
        // The three parts are joined with slashes: category pay, action buy and label sms give
        // "event pay/buy/sms".
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void trackScreen(Activity activity, String screen) {
        Log.i(TAG, "screen " + screen + " on " + activity.getClass().getSimpleName());
    }
}
