// Stands in for the Crashlytics crash-reporting service: the keys, log lines and exceptions it is
// given go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Sermon";

    public static void setString(String key, String value) {
        Log.i(TAG, "Crashlytics " + key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(TAG, "Crashlytics " + key + " = " + value);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Crashlytics non-fatal exception", throwable);
    }
}
