/*
 * Launches the app as LaunchedGame does, through the consent screen into GodotApp, then takes both
 * plugins by name and connects a printer to every declared signal, alongside the recorder that
 * LaunchedGame.plugin has already connected. The calls follow the order a game script needs:
 * initialize comes first, with its consent flag read from the stored consent, and then login,
 * which answers not_initialized before it. Each game.signals call idles the main looper, so
 * answers posted there are printed at that point, between the replies. Nothing is asserted; the
 * output is only read.
 */
package com.syvora.game;

import com.ixbelia.backtodahuang.TapAndroidPlugin;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a player would, then plays the game script's part against
 * the two plugins, printing each reply and each signal. Run: mvn -B -ntp test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() {
		LaunchedGame game = new LaunchedGame();
		System.out.println("consent accepted and stored: " + PrivacyConsentActivity.isPrivacyAccepted(game.consent));
		System.out.println("reached " + game.app.getClass().getSimpleName());
		TapAndroidPlugin tap = game.plugin("TapAndroidPlugin");
		GodotAdUpHostPlugin adUp = game.plugin("GodotAdUpHost");
		for (GodotPlugin plugin : new GodotPlugin[] {tap, adUp}) {
			System.out.println("plugin " + plugin.getPluginName() + " loaded, methods " + plugin.getPluginMethods());
			for (SignalInfo signal : plugin.getPluginSignals()) {
				// args[0] is the signal's payload, read the same way LaunchedGame's recorder reads
				// it.
				plugin.connectSignal(signal.getName(), args -> System.out.println("  signal " + signal.getName() + ": " + args[0]));
			}
		}

		reply("initialize", tap.initialize(
			"{\"privacyConsentAccepted\":" + tap.isPrivacyConsentAccepted() + ",\"clientId\":\"demo\",\"clientToken\":\"demo\"}"));
		reply("login", tap.login("{}"));
		game.signals("tap_login_result");
		reply("getCurrentAccount", tap.getCurrentAccount(""));
		reply("startCompliance", tap.startCompliance("{}"));
		game.signals("tap_compliance_event");
		reply("trackEvent", tap.trackEvent("{\"name\":\"level_up\",\"properties\":{\"level\":2}}"));
		reply("createArchive", tap.createArchive("{\"metadata\":{\"slot_id\":\"slot_01\"},\"data\":{\"gold\":5}}"));
		game.signals("tap_cloud_result");

		System.out.println("adnInit, loadRewardVideoAd, showRewardVideoAd");
		adUp.adnInit("demo_app", "demo_key");
		adUp.loadRewardVideoAd("demo_reward");
		game.signals("onRewardVideoAdUpCallBack");
		adUp.showRewardVideoAd();
		game.signals("onRewardVideoAdUpCallBack");
	}

	private static void reply(String method, String reply) {
		System.out.println(method + " -> " + reply);
	}
}
