package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

/** Stand-in for the TapTap analytics service: each call is written to the log under "TapTapEvent". */
public final class TapTapEvent {
	private static final String TAG = "TapTapEvent";

	private TapTapEvent() {}

	public static void setUserId(String userId, JSONObject properties) {
		Log.i(TAG, "user " + userId + " " + properties);
	}

	public static void clearUser() {
		Log.i(TAG, "user cleared");
	}

	public static void trackEvent(String name, JSONObject properties) {
		Log.i(TAG, "event " + name + " " + properties);
	}
}
