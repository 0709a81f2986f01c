package org.godotengine.godot.plugin;

/** Stand-in for the Godot engine's declaration of a plugin signal. */
public final class SignalInfo {
	private final String name;

	/**
	 * This stub drops paramTypes, which the engine's SignalInfo keeps for checking emitted
	 * arguments.
	 */
	public SignalInfo(String name, Class<?>... paramTypes) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
