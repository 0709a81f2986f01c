package com.taptap.sdk.compliance;

import java.util.Map;

/** Stand-in for the TapTap compliance listener. */
public interface TapTapComplianceCallback {
	void onComplianceResult(int code, Map<String, Object> extra);
}
