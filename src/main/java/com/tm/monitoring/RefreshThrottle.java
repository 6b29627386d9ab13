/*
 * Allows at most one registry refresh per threshold window of uptime and forwards resets
 * unchanged. Both methods are synchronized, so callers share one lastRefreshTime.
 */
package com.tm.monitoring;

import app.core.Clock;

class RefreshThrottle {

    private static final long REFRESH_THRESHOLD = 30000L;
    private long lastRefreshTime = 0L;

    synchronized void refreshIfDue() {
        long timeNow = Clock.uptime();
        // Math.abs makes a backward jump in uptime larger than the threshold trigger a refresh
        // too.
        if (Math.abs(timeNow - lastRefreshTime) > REFRESH_THRESHOLD) {
            lastRefreshTime = timeNow;
            Monitor.getRegistry().refresh();
        }
    }

    synchronized void resetState() {
        Monitor.getRegistry().reset();
    }

}
