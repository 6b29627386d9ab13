package app.monitor.events;

/**
 * What a test run measures.
 */
public enum BlockType {
	UNDEFINED(0), DATA(1);

	private final int code;

	BlockType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
