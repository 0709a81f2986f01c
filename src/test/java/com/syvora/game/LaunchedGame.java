/*
 * Drives the real launch path: the consent activity is set up, its accept button is clicked, and
 * the intent it starts is used to build GodotApp, so GodotApp exists only after consent has been
 * stored. The plugin method connects one recorder per declared signal into the shared map. The
 * signals method idles the main looper before reading, so answers posted there are counted only at
 * that call.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.robolectric.Robolectric;

/**
 * The app as a user starts it: the consent screen, its accept button, then GodotApp from the
 * intent that the accept sends. Plugins come from GodotApp's engine, their signals recorded.
 */
public final class LaunchedGame {
	public final PrivacyConsentActivity consent;
	public final GodotApp app;
	/**
	 * Lists are keyed by signal name and shared across plugins and calls; each plugin call adds
	 * another recorder, so fetching the same plugin twice records every signal twice.
	 */
	private final Map<String, List<String>> signals = new HashMap<>();

	public LaunchedGame() {
		consent = Robolectric.buildActivity(PrivacyConsentActivity.class).setup().get();
		consent.findViewById(R.id.privacy_accept_button).performClick();
		app = Robolectric.buildActivity(GodotApp.class, shadowOf(consent).getNextStartedActivity()).setup().get();
	}

	/** The plugin as a game script gets it by name, its signals connected to the recorder. */
	@SuppressWarnings("unchecked")
	public <T extends GodotPlugin> T plugin(String name) {
		GodotPlugin plugin = app.getGodot().getPlugin(name);
		for (SignalInfo signal : plugin.getPluginSignals()) {
			List<String> received = signals.computeIfAbsent(signal.getName(), key -> new ArrayList<>());
			// The cast expects a String first argument; any other type throws ClassCastException
			// when the signal is emitted.
			plugin.connectSignal(signal.getName(), args -> received.add((String) args[0]));
		}
		return (T) plugin;
	}

	/** Runs the SDK answers posted to the main thread, then gives what the signal has carried so far. */
	public List<String> signals(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		// For a name never connected, the default is a fresh list that is not stored, so adding to
		// it records nothing.
		return signals.getOrDefault(name, new ArrayList<>());
	}
}
