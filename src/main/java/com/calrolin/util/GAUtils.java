/*
 * Reports screen views and events to Google Analytics through the legacy tracking library. Each
 * send method fetches the tracker for one fixed property from the context's GoogleAnalytics
 * instance, builds one hit with MapBuilder and hands it over. init only sets how often queued hits
 * are dispatched.
 */
package com.calrolin.util;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GAUtils {
    private static final String GAPropertyID = "UA-00000000-0";

    public static void init(Context context) {
        // Set the local dispatch period for Google Analytics
        GAServiceManager.getInstance().setLocalDispatchPeriod(10);        
    }
    
    public static void sendScreen(Context context, String screenID){
    	Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(GAPropertyID);
    	tracker.send(MapBuilder
    		    .createAppView()
    		    .set("&cd", screenID)
    		    .build()
    		);
    }
    
    public static void sendEvent(Context context, String category, String action, String label){
    	Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(GAPropertyID);
    	tracker.send(MapBuilder
    		  .createEvent(category, action, label,
    		      null)
    		  .build()
    		);
    }
    
    public static void sendEvent(Context context, String category, String action, String label, long value){
    	Tracker tracker = GoogleAnalytics.getInstance(context).getTracker(GAPropertyID);
    	tracker.send(MapBuilder
    		  .createEvent(category, action, label,
    		      value)
    		  .build()
    		);
    }
}
