// Stand-in for Google Analytics: keeps the opt-out flag and hands out trackers, sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The period is ignored here, while the real library sends its queued hits at this interval.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
