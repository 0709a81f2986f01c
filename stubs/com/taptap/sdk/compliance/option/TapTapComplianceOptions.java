package com.taptap.sdk.compliance.option;

/** Stand-in for the TapTap compliance options; the stand-in's compliance check reads neither switch. */
public class TapTapComplianceOptions {
	public TapTapComplianceOptions(boolean firstSwitch, boolean secondSwitch) {
	}
}
