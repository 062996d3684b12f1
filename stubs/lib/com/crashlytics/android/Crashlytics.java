/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which no registry serves: only the
 * members the app calls, written from its call sites. Nothing is reported anywhere; the logged
 * messages and exceptions go to the local log (android.util.Log, tag "Crashlytics").
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /** Records a caught (non-fatal) exception. */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException was called with null.");
            return;
        }
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    /** Adds a line to the report's log. */
    public static void log(String msg) {
        // Prints to the local log, unlike Crashlytics, whose log(String) only adds the line to the
        // crash report.
        Log.i(TAG, String.valueOf(msg));
    }

    /** Adds a line to the report's log and writes it to the local log with its priority and tag. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag != null ? tag : TAG, String.valueOf(msg));
    }
}
