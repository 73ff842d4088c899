/*
 * Application subclass that creates one analytics Tracker per TrackerName on first request and
 * caches it for later calls. getTracker is synchronized, so concurrent callers get the same
 * instance.
 */
package com.valvorio.mobileoptimizerlite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppOptimizerLite extends Application {
	/**
	 * Not read or written in this class.
	 */
	public static int sessionCount=0;
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	
	public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The period is in seconds, so queued hits are sent every 30 minutes.
            analytics.setLocalDispatchPeriod(1800);

            Tracker t;
            // APP_TRACKER and ECOMMERCE_TRACKER load XML configs and GLOBAL_TRACKER uses a fixed
            // tracking id; every new tracker gets exception reporting and advertising-id
            // collection.
            if(trackerId==TrackerName.APP_TRACKER)
                 t = analytics.newTracker(R.xml.app_tracker);
            else if(trackerId==TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker("UA-00000000-0");
            else
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            
            t.enableExceptionReporting(true);
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }
	
	public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
	
}
