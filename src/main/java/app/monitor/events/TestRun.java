package app.monitor.events;

import com.tm.monitoring.Monitor;

/**
 * One run of a test: its id, what it measures, the data settings its start conditions use, and
 * its state.
 */
public class TestRun {

	public RunState runState = RunState.INIT;
	public FailReason failReason = FailReason.UNDEFINED;
	public DataConfig dataConfig;

	private final long id;
	private final BlockType blockType;

	/**
	 * The data settings are those of the SDK's config.
	 */
	public TestRun(long id, BlockType blockType) {
		this.id = id;
		this.blockType = blockType;
		this.dataConfig = Monitor.getSdkConfig().getDataConfig();
	}

	/**
	 * Checks the start conditions and, when they pass, sends the session data; the listener hears
	 * the outcome.
	 */
	public void start(TestListener listener) {
		new CallStartTask(listener, this).run();
	}

	public boolean isFinished() {
		return runState != RunState.INIT;
	}

	public FailReason getFailReason() {
		return failReason;
	}

	public BlockType getBlockType() {
		return blockType;
	}

	public long getId() {
		return id;
	}
}
