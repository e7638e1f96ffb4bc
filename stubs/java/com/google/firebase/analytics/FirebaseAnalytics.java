/*
 * Stand-in for Firebase Analytics, which is not served here. It sends nothing: each call and its
 * values go to android.util.Log under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String VIEW_ITEM = "view_item";
    }

    /**
     * The context is ignored and one shared instance is made on first use, where the real
     * getInstance uses the context to set analytics up for the app.
     */
    public static synchronized FirebaseAnalytics getInstance(final Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setSessionTimeoutDuration(final long milliseconds) {
        Log.i(TAG, "setSessionTimeoutDuration " + milliseconds);
    }

    public void setUserId(final String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(final String name, final Bundle params) {
        final StringBuilder text = new StringBuilder("logEvent " + name);
        for (final String key : new TreeSet<>(params.keySet())) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i(TAG, text.toString());
    }
}
