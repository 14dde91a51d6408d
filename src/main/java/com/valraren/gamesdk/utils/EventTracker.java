package com.valraren.gamesdk.utils;

import android.util.Log;

/** Records the SDK's events and screens to the log; the tracking service itself is not here. */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
