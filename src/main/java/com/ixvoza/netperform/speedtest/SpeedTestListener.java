package com.ixvoza.netperform.speedtest;

import app.speedtest.trigger.ResultRecord;

/**
 * Receives the progress and the end of a speed test started through the SDK's speed tester.
 */
public interface SpeedTestListener {

    /**
     * Why a run ended; NONE is a run that went to its end.
     */
    enum CancelReason {
        NONE(0),
        CANCELED_ERROR(1),
        CANCELED_BY_USER(2);

        private final int value;

        CancelReason(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }

        public static CancelReason fromInteger(int value) {
            for (CancelReason reason : values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return NONE;
        }
    }

    /**
     * Why a run did not start.
     */
    enum SkipReason {
        NONE(0),
        SERVER_NOT_AVAILABLE(1),
        CANNOT_RUN_IN_WIFI(2),
        CANNOT_RUN_IN_MOBILE(3),
        IN_ROAMING(4),
        CANNOT_RUN_ON_MOBILE_NETWORK_CLASS(5),
        CANNOT_RUN_ON_MOBILE_NETWORK_TYPE(6);

        private final int value;

        SkipReason(int value) {
            this.value = value;
        }

        public int toInteger() {
            return value;
        }

        public static SkipReason fromInteger(int value) {
            for (SkipReason reason : values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            return NONE;
        }
    }

    /**
     * progress in percent of the running task, value its current measure (kbit/s or ms).
     */
    void onProgress(SpeedTest.TaskType task, int progress, long value);

    void onSkipped(SkipReason reason);

    void onFinished(CancelReason reason, ResultRecord result);
}
