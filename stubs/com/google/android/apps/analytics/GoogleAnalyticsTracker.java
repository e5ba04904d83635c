/*
 * Stand-in for the Google Analytics tracker, which no registry here serves. It keeps the page
 * views of the session and, on dispatch, hands each on once, to the log (tag "Analytics").
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker
{
    private static final String TAG = "Analytics";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    private final ArrayList<String> pending = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
        Log.i(TAG, "session " + accountId);
    }

    public void trackPageView(String page) {
        pending.add(page);
    }

    /**
     * Only logs the queued pages; the real tracker sends them out.
     */
    public boolean dispatch() {
        for (String page : pending) {
            Log.i(TAG, "dispatch " + page);
        }
        pending.clear();
        return true;
    }
}
