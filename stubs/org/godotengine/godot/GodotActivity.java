package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Godot engine's host activity: it starts the engine stand-in in onCreate. */
public class GodotActivity extends Activity {
	private Godot godot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		godot = new Godot(this);
	}

	public Godot getGodot() {
		return godot;
	}
}
