/*
 * Drives PrivacyConsentActivity under Robolectric. On a first launch the dialog shows, and accept
 * stores consent, starts GodotApp and finishes the screen; a later launch in the same test skips
 * the dialog and goes straight on. The link buttons open their pages in a browser without closing
 * the screen, while exit and back close it without storing consent. The last test checks that the
 * manifest's plugin entries yield both plugin classes.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixbelia.backtodahuang.TapAndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentActivityTest {
	@Test
	public void acceptStoresConsentAndLaterLaunchesGoStraightToTheGame() {
		PrivacyConsentActivity first = launch();
		assertTrue(first.findViewById(R.id.privacy_dialog_card).isShown());
		assertFalse(PrivacyConsentActivity.isPrivacyAccepted(first));

		first.findViewById(R.id.privacy_accept_button).performClick();
		assertTrue(PrivacyConsentActivity.isPrivacyAccepted(first));
		// LaunchedGame builds GodotApp from this same intent.
		assertEquals(GodotApp.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		// Consent persists in shared preferences across activity instances within one test, so the
		// second launch never inflates the dialog card and findViewById gives null.
		PrivacyConsentActivity later = launch();
		assertNull(later.findViewById(R.id.privacy_dialog_card));
		assertEquals(GodotApp.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void linksOpenTheirPagesAndExitOrBackCloseTheApp() {
		PrivacyConsentActivity activity = launch();
		activity.findViewById(R.id.privacy_policy_link).performClick();
		assertBrowserOpened(activity, "https://publisher.example/game/privacy-policy");
		activity.findViewById(R.id.user_agreement_link).performClick();
		assertBrowserOpened(activity, "https://publisher.example/game/user-agreement");
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.privacy_exit_button).performClick();
		assertTrue(activity.isFinishing());
		PrivacyConsentActivity other = launch();
		// Back counts as refusing: the activity finishes and no consent is written.
		other.onBackPressed();
		assertTrue(other.isFinishing());
		assertFalse(PrivacyConsentActivity.isPrivacyAccepted(other));
	}

	@Test
	public void gameStartsWithBothPluginsFromTheManifest() {
		LaunchedGame game = new LaunchedGame();
		assertTrue(game.app.getGodot().getPlugin("TapAndroidPlugin") instanceof TapAndroidPlugin);
		// The names are the plugins' getPluginName values, which Godot uses as its map keys.
		assertTrue(game.app.getGodot().getPlugin("GodotAdUpHost") instanceof GodotAdUpHostPlugin);
	}

	private static PrivacyConsentActivity launch() {
		return Robolectric.buildActivity(PrivacyConsentActivity.class).setup().get();
	}

	private static void assertBrowserOpened(PrivacyConsentActivity activity, String url) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}
}
