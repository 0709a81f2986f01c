package com.anup.godotadupkuplugin.untils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the AdUp ad SDK: no ad network, no ads shown. Its answers come later on the main
 * thread as "code,message" strings, with the stand-in's own codes:
 * 200 initialized, 201 rewarded video loaded, 202 shown, 203 reward granted, 204 closed.
 */
public class GodotAdUp {
	private final String appId;

	public GodotAdUp(String appId, String appKey) {
		this.appId = appId;
	}

	public void init(Activity activity, Function1<? super String, Unit> callback) {
		answer(callback, "200,AdUp initialized for app " + appId);
	}

	static void answer(Function1<? super String, Unit> callback, String message) {
		new Handler(Looper.getMainLooper()).post(() -> callback.invoke(message));
	}
}
