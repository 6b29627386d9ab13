package com.ixvoza.netperform.speedtest;

/**
 * Which of the throughput values of a transfer is its main result: the average over the whole
 * transfer, or the median or 60th percentile of its interval values.
 */
public enum ThroughputCalculationMethod {
    AVERAGE(0),
    PERCENTILE_50(1),
    PERCENTILE_60(2);

    private final int value;

    ThroughputCalculationMethod(int value) {
        this.value = value;
    }

    public int toInteger() {
        return value;
    }

    /**
     * Unknown values give PERCENTILE_50, the config's default method 1.
     */
    public static ThroughputCalculationMethod fromInteger(int value) {
        for (ThroughputCalculationMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        return PERCENTILE_50;
    }
}
