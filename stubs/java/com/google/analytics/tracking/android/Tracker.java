// Plain stand-in for Google Analytics v2's tracker: sendView logs the path instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendView(String path) {
		Log.i("Analytics", "sendView " + path);
	}
}
