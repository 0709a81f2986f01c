package com.taptap.sdk.core;

/** Stand-in for the TapTap SDK's start options. Region 0 is mainland China, 1 global. */
public class TapTapSdkOptions {
	final String clientId;
	final int region;
	boolean enableLog;

	/**
	 * clientToken is ignored in this stub, while the SDK's options use it to start.
	 */
	public TapTapSdkOptions(String clientId, String clientToken, int region) {
		this.clientId = clientId;
		this.region = region;
	}

	public void setEnableLog(boolean enableLog) {
		this.enableLog = enableLog;
	}
}
