package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

/**
 * Stand-in for the TapTap sign-in service: signs in a local account whose ids are made at sign-in,
 * answering later on the main thread as the service would.
 */
public final class TapTapLogin {
	private static volatile TapTapAccount currentAccount;

	private TapTapLogin() {}

	/**
	 * Ignores scopes and never fails or cancels, unlike the SDK, whose sign-in the player can
	 * cancel.
	 */
	public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
		String openId = UUID.randomUUID().toString().replace("-", "");
		TapTapAccount account = new TapTapAccount(openId, UUID.randomUUID().toString().replace("-", ""),
			"Player " + openId.substring(0, 6));
		new Handler(Looper.getMainLooper()).post(() -> {
			currentAccount = account;
			callback.onSuccess(account);
		});
	}

	public static TapTapAccount getCurrentTapAccount() {
		return currentAccount;
	}

	public static void logout() {
		currentAccount = null;
	}
}
