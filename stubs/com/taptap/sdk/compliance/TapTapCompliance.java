package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for the TapTap real-name and play-time compliance service: every identifier passes,
 * answered later on the main thread with code 500 (verified).
 */
public final class TapTapCompliance {
	private static volatile TapTapComplianceCallback callback;

	private TapTapCompliance() {}

	public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
		callback = complianceCallback;
	}

	public static void startup(Activity activity, String userIdentifier) {
		TapTapComplianceCallback listener = callback;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(
				() -> listener.onComplianceResult(500, Collections.singletonMap("user_identifier", userIdentifier)));
		}
	}

	/**
	 * An empty body in this stub; the SDK's exit ends the player's compliance session.
	 */
	public static void exit() {
	}
}
