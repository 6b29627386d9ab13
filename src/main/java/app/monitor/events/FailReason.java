package app.monitor.events;

/**
 * Why a run's start conditions failed; PASSED when they all held.
 */
public enum FailReason {
	UNDEFINED(-1), PASSED(0), FAILED_REASON_RADIO_OFF(1), FAILED_REASON_BATTERY_LEVEL(2), FAILED_DATA_TRANS_NETWORK_TYPE(3), FAILED_DATA_TRANS_DELAY(4);

	private final int code;

	FailReason(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
