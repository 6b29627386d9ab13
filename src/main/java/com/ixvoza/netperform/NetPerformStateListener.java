package com.ixvoza.netperform;

/**
 * Told when the SDK's data collection starts and stops, and when it can't start.
 */
public interface NetPerformStateListener {

    enum Error {
        NOT_INITIALIZED,
        SERVICES_NOT_DECLARED
    }

    void onStarted();

    void onPersonalizedStarted();

    void onPersonalizationUpdated();

    void onStopped();

    void onPersonalizedStopped();

    void onError(Error error);
}
