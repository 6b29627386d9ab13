package app.monitor.events;

/**
 * State of a test run: INIT until its task decides, then the outcome.
 */
public enum RunState {
	INIT(0), SUCCESS(1), FAILED(2), RUN_CONDITION_FAILED(3);

	private final int code;

	RunState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
