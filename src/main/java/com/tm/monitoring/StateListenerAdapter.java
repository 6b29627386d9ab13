package com.tm.monitoring;

import com.ixvoza.netperform.NetPerformStateListener;

import sdk.core.state.Events;
import sdk.core.state.StateManager;

/**
 * Tells a NetPerformStateListener when the SDK has started (ACTIVE) and when it has stopped
 * (INACTIVE). Adapters of the same listener are equal, so a listener is told once.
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

    @Override
    public boolean equals(Object other) {
        return other instanceof StateListenerAdapter && ((StateListenerAdapter) other).listener == listener;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(listener);
    }
}
