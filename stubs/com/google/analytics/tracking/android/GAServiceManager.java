package com.google.analytics.tracking.android;

/** Stand-in for Google Analytics v3's GAServiceManager: hits are only logged, nothing is sent. */
public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}
}
