package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Stand-in for the Godot engine: no renderer and no scripts. Like the engine at start, it loads
 * every plugin that the app's manifest registers as meta-data "org.godotengine.plugin.v2.NAME",
 * and hands each one out by its plugin name to the game-script side.
 */
public class Godot {
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

	private final Activity activity;
	private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

	public Godot(Activity activity) {
		this.activity = activity;
		try {
			Bundle metaData = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			for (String key : metaData.keySet()) {
				if (key.startsWith(PLUGIN_PREFIX)) {
					GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
						.getConstructor(Godot.class)
						.newInstance(this);
					plugins.put(plugin.getPluginName(), plugin);
				}
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Godot plugins could not be loaded", e);
		}
	}

	public Activity getActivity() {
		return activity;
	}

	/** What a game script gets from Engine.get_singleton(name); null when no such plugin is loaded. */
	public GodotPlugin getPlugin(String name) {
		return plugins.get(name);
	}
}
