package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/** Stand-in for Google Analytics v3's Tracker: a hit is logged, nothing is sent. */
public class Tracker {

	private final String propertyID;

	Tracker(String propertyID) {
		this.propertyID = propertyID;
	}

	public void send(Map<String, String> hit) {
		Log.i("GoogleAnalytics", propertyID + " " + hit);
	}
}
