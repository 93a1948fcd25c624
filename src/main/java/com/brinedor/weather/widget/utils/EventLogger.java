package com.brinedor.weather.widget.utils;

import android.util.Log;

/**
 * Usage events. No analytics service is here, so they go to the Android log under the tag "EventLogger".
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEventWithParam(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }

    public static void logCategoryEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
