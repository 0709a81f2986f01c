package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

/** Stand-in for the TapTap SDK's start: it only records that the SDK was started and for which client. */
public final class TapTapSdk {
	private TapTapSdk() {}

	public static void init(Context context, TapTapSdkOptions options, TapTapComplianceOptions complianceOptions) {
		Log.i("TapTapSdk", "stand-in started for client " + options.clientId + ", region " + options.region
			+ ", log " + options.enableLog);
	}
}
