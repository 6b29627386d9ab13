package com.tm.monitoring;

import com.ixvoza.netperform.NetPerformStateListener;

import sdk.core.state.Events;
import sdk.core.state.StateManager;

/**
 * Tells a NetPerformStateListener when the SDK has started (ACTIVE) and when it has stopped
 * (INACTIVE).
 */
public class StateListenerAdapter implements Events.PhaseListener {
	private final NetPerformStateListener listener;

	public StateListenerAdapter(StateManager stateManager, NetPerformStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPhaseEntered(Events.Phase phase) {
		if (phase == Events.Phase.ACTIVE) {
			listener.onStarted();
		} else if (phase == Events.Phase.INACTIVE) {
			listener.onStopped();
		}
	}

	@Override
	public void onPhaseExited(Events.Phase phase) {
	}
}
