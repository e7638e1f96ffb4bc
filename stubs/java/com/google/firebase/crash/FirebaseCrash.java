/*
 * Stand-in for Firebase Crash Reporting, which is not served here. It sends nothing: each call and
 * its values go to android.util.Log under the tag FirebaseCrash.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(final String message) {
        Log.i(TAG, "log " + message);
    }

    public static void report(final Throwable throwable) {
        Log.i(TAG, "report " + throwable);
    }
}
