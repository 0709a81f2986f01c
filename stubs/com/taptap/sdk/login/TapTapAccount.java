package com.taptap.sdk.login;

/** Stand-in for a signed-in TapTap account. */
public class TapTapAccount {
	private final String openId;
	private final String unionId;
	private final String name;

	TapTapAccount(String openId, String unionId, String name) {
		this.openId = openId;
		this.unionId = unionId;
		this.name = name;
	}

	public String getOpenId() {
		return openId;
	}

	public String getUnionId() {
		return unionId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Always empty here, unlike the SDK's account avatar.
	 */
	public String getAvatar() {
		return "";
	}
}
