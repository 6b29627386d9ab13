package com.ixvoza.netperform.speedtest;

/**
 * Names the parts of a speed test, as the runner reports them and looks up their targets.
 */
public final class SpeedTest {

    public enum TaskType {
        DOWNLOAD,
        UPLOAD,
        PING_HTTP,
        PING_ICMP,
        WEBSITE,
        VIDEO
    }

    private SpeedTest() {
    }
}
