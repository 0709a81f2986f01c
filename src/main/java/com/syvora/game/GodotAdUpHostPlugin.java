/*
 * Exposes three Godot-callable methods that drive a rewarded-video ad SDK entirely through
 * reflection, so none of the SDK's classes are referenced at compile time. Each call resolves a
 * class by name and invokes it with the current Activity. Where the SDK expects a callback, the
 * call also passes a dynamic proxy implementing Kotlin's Function1. Every callback argument is
 * forwarded to Godot as one string signal. Any reflective or runtime failure is caught and turned
 * into that same signal with a message starting "500,", so scripts get results and errors on one
 * channel.
 */
package com.syvora.game;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Compatibility host for the AdUp Godot plugin object.
 *
 * The plugin classes are resolved and invoked reflectively while keeping the
 * Godot-facing contract intact.
 */
public final class GodotAdUpHostPlugin extends GodotPlugin {
	private static final String TAG = "GodotAdUpHost";
	/**
	 * Class names are resolved at call time with Class.forName, so a missing SDK surfaces as
	 * ClassNotFoundException inside each method's catch instead of failing when the plugin loads.
	 */
	private static final String SDK_CLASS = "com.anup.godotadupkuplugin.untils.GodotAdUp";
	private static final String REWARDED_CLASS = "com.anup.godotadupkuplugin.untils.AdUpRewardAd";
	private static final String FUNCTION_CLASS = "kotlin.jvm.functions.Function1";
	private static final String UNIT_CLASS = "kotlin.Unit";
	/**
	 * This one signal carries both SDK callback text and bridge failure messages, matching the
	 * single String argument declared in getPluginSignals.
	 */
	private static final String SIGNAL = "onRewardVideoAdUpCallBack";

	public GodotAdUpHostPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "GodotAdUpHost";
	}

	@Override
	public List<String> getPluginMethods() {
		// These names match the three @UsedByGodot methods below.
		return Arrays.asList("adnInit", "loadRewardVideoAd", "showRewardVideoAd");
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo(SIGNAL, String.class));
	}

	@UsedByGodot
	public void adnInit(String appId, String appKey) {
		try {
			// Fall back to the build-time credentials when the caller passes none.
			if (blank(appId)) {
				appId = BuildConfig.ADUP_APP_ID;
			}
			if (blank(appKey)) {
				appKey = BuildConfig.ADUP_APP_KEY;
			}
			// This check runs after the fallback, so a blank argument combined with blank
			// build-time values is reported through the signal and never reaches the SDK.
			if (blank(appId) || blank(appKey)) {
				throw new IllegalStateException("AdUp app credentials are missing from BuildConfig");
			}
			Class<?> sdkClass = Class.forName(SDK_CLASS);
			Object sdk = sdkClass.getConstructor(String.class, String.class).newInstance(appId, appKey);
			Method init = sdkClass.getMethod("init", Activity.class, functionClass());
			init.invoke(sdk, requireActivity(), callbackProxy());
			Log.i(TAG, "[ADUP_HOST] official SDK init invoked");
		} catch (ReflectiveOperationException | RuntimeException error) {
			reportBridgeFailure("init", error);
		}
	}

	@UsedByGodot
	public void loadRewardVideoAd(String placementId) {
		try {
			if (blank(placementId)) {
				placementId = BuildConfig.ADUP_REWARDED_PLACEMENT_ID;
			}
			if (blank(placementId)) {
				throw new IllegalStateException("AdUp rewarded placement is missing from BuildConfig");
			}
			Class<?> adapterClass = Class.forName(REWARDED_CLASS);
			Method load = adapterClass.getMethod("loadRewardVideoAd", Activity.class, String.class, functionClass());
			// The rewarded class is used as a Kotlin object: its static INSTANCE field supplies
			// the receiver, so no constructor is called.
			load.invoke(singletonInstance(adapterClass), requireActivity(), placementId, callbackProxy());
			Log.i(TAG, "[ADUP_HOST] official rewarded load invoked");
		} catch (ReflectiveOperationException | RuntimeException error) {
			reportBridgeFailure("load", error);
		}
	}

	@UsedByGodot
	public void showRewardVideoAd() {
		try {
			Class<?> adapterClass = Class.forName(REWARDED_CLASS);
			Method show = adapterClass.getMethod("showRewardVideoAd", Activity.class);
			// Only the Activity is passed; this call registers no new callback.
			show.invoke(singletonInstance(adapterClass), requireActivity());
			Log.i(TAG, "[ADUP_HOST] official rewarded show invoked");
		} catch (ReflectiveOperationException | RuntimeException error) {
			reportBridgeFailure("show", error);
		}
	}

	private Activity requireActivity() {
		Activity activity = getActivity();
		// Throwing instead of returning null lets each caller's catch turn a detached plugin into
		// a signal message.
		if (activity == null) {
			throw new IllegalStateException("Godot activity is unavailable");
		}
		return activity;
	}

	private Class<?> functionClass() throws ClassNotFoundException {
		return Class.forName(FUNCTION_CLASS);
	}

	private Object singletonInstance(Class<?> type) throws ReflectiveOperationException {
		return type.getField("INSTANCE").get(null);
	}

	private Object callbackProxy() throws ReflectiveOperationException {
		Class<?> callbackType = functionClass();
		// Function1.invoke must return an object, and Kotlin's Unit singleton is what a
		// Unit-returning lambda yields.
		Object unit = Class.forName(UNIT_CLASS).getField("INSTANCE").get(null);
		// Only invoke reaches Godot; toString, hashCode and equals are answered locally by
		// identity so logging or comparing the proxy emits nothing, and any other method returns
		// null.
		InvocationHandler handler = (proxy, method, args) -> {
			if ("invoke".equals(method.getName())) {
				// With no arguments the message is empty; otherwise the first argument is
				// stringified, so a null argument becomes the text "null".
				String message = args != null && args.length > 0 ? String.valueOf(args[0]) : "";
				emitSignal(SIGNAL, message);
				return unit;
			}
			if ("toString".equals(method.getName())) {
				return "GodotAdUpCallback";
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			if ("equals".equals(method.getName())) {
				return args != null && args.length == 1 && proxy == args[0];
			}
			return null;
		};
		return Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] {callbackType}, handler);
	}

	private void reportBridgeFailure(String stage, Throwable error) {
		// Unwraps one level to get the SDK's own exception; for example a cause with message
		// "timeout" at stage load emits "500,Compatibility bridge load failed: timeout".
		Throwable cause = error.getCause() != null ? error.getCause() : error;
		// A cause with no message, such as a bare NullPointerException, reports its simple class
		// name instead.
		String detail = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
		Log.e(TAG, "[ADUP_HOST] " + stage + " failed", cause);
		emitSignal(SIGNAL, "500,Compatibility bridge " + stage + " failed: " + detail);
	}

	private boolean blank(String value) {
		// Whitespace-only values count as blank, so passing "  " triggers the build-time fallback.
		return value == null || value.trim().isEmpty();
	}
}
