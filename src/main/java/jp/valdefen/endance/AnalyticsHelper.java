/*
 * Wraps one shared tracker. init must run first: it fetches the tracker and opens a session.
 * trackPageView queues a page, and dispatch logs every queued page once and then empties the
 * queue.
 */
package jp.valdefen.endance;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * アクセス解析（ページビューを記録し、dispatchでまとめて送信する）
 */
public class AnalyticsHelper
{
    private static final String ANALYTICS_ACCOUNT_ID = "YOUR_ANALYTICS_ACCOUNT_ID";
    private static GoogleAnalyticsTracker tracker;

    public static void init(Activity activity) {
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(ANALYTICS_ACCOUNT_ID, activity);
    }

    public static void trackPageView(String page) {
        tracker.trackPageView(page);
    }

    public static void dispatch() {
        tracker.dispatch();
    }
}
