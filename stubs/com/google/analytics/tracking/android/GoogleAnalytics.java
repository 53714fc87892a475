package com.google.analytics.tracking.android;

import android.content.Context;

/** Stand-in for Google Analytics v3's GoogleAnalytics: hits are only logged, nothing is sent. */
public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker getTracker(String propertyID) {
		return new Tracker(propertyID);
	}
}
