/*
 * Only changes the theme; engine start and plugin loading come from GodotActivity's onCreate,
 * reached through super, which is why setTheme has to run first.
 */
package com.syvora.game;

import android.os.Bundle;

import org.godotengine.godot.GodotActivity;

/**
 * The activity that runs the game. The manifest starts it with the splash theme; the main theme
 * replaces it before the engine comes up.
 */
public class GodotApp extends GodotActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.GodotAppMainTheme);
		super.onCreate(savedInstanceState);
	}
}
