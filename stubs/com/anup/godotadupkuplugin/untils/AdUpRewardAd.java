package com.anup.godotadupkuplugin.untils;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the AdUp rewarded-video ad (codes in {@link GodotAdUp}): a load is ready at once;
 * a show plays it through to the reward and close, answered through the load's callback.
 */
public final class AdUpRewardAd {
	public static final AdUpRewardAd INSTANCE = new AdUpRewardAd();

	private String loadedPlacementId;
	private Function1<? super String, Unit> loadedCallback;

	private AdUpRewardAd() {}

	public synchronized void loadRewardVideoAd(Activity activity, String placementId, Function1<? super String, Unit> callback) {
		loadedPlacementId = placementId;
		loadedCallback = callback;
		GodotAdUp.answer(callback, "201,Rewarded video loaded for " + placementId);
	}

	public synchronized void showRewardVideoAd(Activity activity) {
		if (loadedCallback == null) {
			throw new IllegalStateException("No rewarded video is loaded");
		}
		GodotAdUp.answer(loadedCallback, "202,Rewarded video shown for " + loadedPlacementId);
		GodotAdUp.answer(loadedCallback, "203,Reward granted for " + loadedPlacementId);
		GodotAdUp.answer(loadedCallback, "204,Rewarded video closed for " + loadedPlacementId);
		loadedCallback = null;
	}
}
