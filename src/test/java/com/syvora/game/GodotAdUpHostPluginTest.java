/*
 * Runs the three AdUp steps twice and compares the onRewardVideoAdUpCallBack strings, each in the
 * form code,message. With empty or blank arguments every step answers 500, including a show with
 * nothing loaded. With real values, one load and one show give codes 200 to 204. The recorded list
 * keeps growing across both halves, so the second check reads entries 3 to 7 through subList(3,
 * 8).
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GodotAdUpHostPluginTest {
	@Test
	public void rewardedVideoAnswersEachStepAsASignal() {
		LaunchedGame game = new LaunchedGame();
		GodotAdUpHostPlugin adUp = game.plugin("GodotAdUpHost");

		adUp.adnInit("", " ");
		adUp.loadRewardVideoAd("");
		adUp.showRewardVideoAd();
		assertEquals(Arrays.asList(
			"500,Compatibility bridge init failed: AdUp app credentials are missing from BuildConfig",
			"500,Compatibility bridge load failed: AdUp rewarded placement is missing from BuildConfig",
			"500,Compatibility bridge show failed: No rewarded video is loaded"),
			game.signals("onRewardVideoAdUpCallBack"));

		adUp.adnInit("app", "key");
		adUp.loadRewardVideoAd("reward_1");
		adUp.showRewardVideoAd();
		assertEquals(Arrays.asList(
			"200,AdUp initialized for app app",
			"201,Rewarded video loaded for reward_1",
			"202,Rewarded video shown for reward_1",
			"203,Reward granted for reward_1",
			"204,Rewarded video closed for reward_1"),
			game.signals("onRewardVideoAdUpCallBack").subList(3, 8));
	}
}
