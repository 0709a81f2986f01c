package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;

/**
 * Stand-in for the Godot engine's plugin base class. Signals go to what the game-script side
 * connected; there is no render thread, so work sent to it runs at once.
 */
public abstract class GodotPlugin {
	private final Godot godot;
	private final Map<String, List<Consumer<Object[]>>> connections = new HashMap<>();

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	public abstract String getPluginName();

	public abstract List<String> getPluginMethods();

	public abstract Set<SignalInfo> getPluginSignals();

	protected Activity getActivity() {
		return godot.getActivity();
	}

	/** The game script's connect(signal, callable). */
	public synchronized void connectSignal(String signalName, Consumer<Object[]> callable) {
		connections.computeIfAbsent(signalName, name -> new ArrayList<>()).add(callable);
	}

	protected void emitSignal(String signalName, Object... signalArgs) {
		// This stub checks only the name; the engine's GodotPlugin also throws when the argument
		// count or types differ from the signal's declared types.
		if (getPluginSignals().stream().noneMatch(signal -> signal.getName().equals(signalName))) {
			throw new IllegalArgumentException("Signal " + signalName + " is not declared by " + getPluginName());
		}
		List<Consumer<Object[]>> callables;
		synchronized (this) {
			callables = new ArrayList<>(connections.getOrDefault(signalName, new ArrayList<>()));
		}
		for (Consumer<Object[]> callable : callables) {
			callable.accept(signalArgs);
		}
	}

	protected void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	protected void runOnRenderThread(Runnable action) {
		action.run();
	}
}
