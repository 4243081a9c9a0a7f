/*
 * Stand-in for the MobileAppTracking (MAT) attribution SDK, an ad service that is not rebuilt:
 * it only logs each tracked action.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private final String advertiserId;

	/**
	 * conversionKey and context are ignored.
	 */
	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
	}

	public int trackAction(String eventName, double revenue, String currency) {
		Log.i("MobileAppTracker", advertiserId + " " + eventName + " " + revenue + " " + currency);
		return 0;
	}
}
