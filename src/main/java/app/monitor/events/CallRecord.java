/*
 * Captures one test run as a flat JSON record: the run's type, id, timestamps, outcome and fail
 * reason, plus a device snapshot of battery, radio, uptimes and restart counts taken at
 * construction and again on each update. Memory figures are not stored but read when writeTo runs.
 * A second, raw form carries only one key/value pair and writes just that. Subclasses extend
 * writeTo and can rely on the constructor having already called update.
 */
package app.monitor.events;

import app.core.Clock;
import app.device.NetworkApi;
import app.json.JsonObject;
import app.json.JsonWritable;
import app.memory.MemoryStats;
import com.tm.monitoring.Monitor;
import com.tm.monitoring.PerfStats;
import com.tm.monitoring.battery.BatteryInfo;

public class CallRecord implements JsonWritable {

	private BlockType type = BlockType.UNDEFINED;
	private long id = 0;
	private long initTs = 0;
	private long endTs = 0;
	private boolean finished = false;
	private RunState result = RunState.INIT;
	private FailReason startCon = FailReason.UNDEFINED;
	/**
	 * Set from type while type is still UNDEFINED, and the constructor never changes it, so
	 * blockType stays UNDEFINED until setBlockType is called.
	 */
	private BlockType blockType = type;
	private long blockId = 0;
	private int battLevel = -1;
	private int battState = -1;
	private int battPlugged = -1;
	/**
	 * Read once when the object is built and refreshed on each update.
	 */
	private boolean radioOn = NetworkApi.isRadioOn();
	private long appUptime = 0;
	private int appRestarts = 0;
	private int deviceRestarts = 0;
	private long tmsUptime = 0;
	private String eventKey = "";
	private String eventValue = "";
	private boolean raw = false;

	/**
	 * The raw form skips the battery and uptime snapshot, and writeTo then emits only the given
	 * key and value.
	 */
	public CallRecord(String key, String value) {
		this.raw = true;
		this.eventKey = key;
		this.eventValue = value;
	}

	private void readBattery() {
		BatteryInfo battery = Monitor.getInstance().getBatteryInfo();
		battPlugged = battery.getPlugged();
		battLevel = battery.getLevel();
		battState = battery.getState();
	}

	private void putUptimes(JsonObject e) {
		e.putLong("appUptime", appUptime);
		e.putInt("appRestarts", appRestarts);
		e.putInt("deviceRestarts", deviceRestarts);
		e.putLong("tmsUptime", tmsUptime);
	}

	private void putMemory(JsonObject e) {
		// Read live at write time, so two writes of the same record can show different memory
		// values.
		MemoryStats stats = Monitor.getInstance().getMemoryStats();
		e.putInt("memTpd", stats.getTpd().getValue());
		e.putInt("memTsd", stats.getTsd().getValue());
		e.putInt("memTps", stats.getTps().getValue());
	}

	private void putBattery(JsonObject e) {
		e.putInt("battLev", battLevel);
		e.putInt("battState", battState);
		e.putInt("battPlugged", battPlugged);
	}

	/**
	 * If perfStats is null, the uptime and restart fields keep their earlier values, which start
	 * at 0.
	 */
	private void refresh() {
		readBattery();
		radioOn = NetworkApi.isRadioOn();
		PerfStats perfStats = Monitor.getPerfStats();
		if (perfStats != null) {
			perfStats.refresh();
			appUptime = perfStats.getUptime();
			appRestarts = perfStats.getRestarts();
			deviceRestarts = perfStats.getDeviceRestarts();
		}
		tmsUptime = Monitor.getSessionDuration();
	}

	@Override
	public void writeTo(JsonObject e) {
		if (raw) {
			e.putString(eventKey, eventValue);
		} else {
			e.putInt("type", type.getCode());
			e.putLong("id", id);
			e.putLongAsString("initTs", initTs);
			e.putLongAsString("endTs", endTs);
			e.putBoolean("finished", finished);
			e.putInt("result", result.getCode());
			e.putInt("startCon", startCon.getCode());
			e.putInt("blockType", blockType.getCode());
			e.putLong("blockId", blockId);
			e.putBoolean("radioOn", radioOn);
			putBattery(e);
			putUptimes(e);
			putMemory(e);
		}
	}

	public long getInitTs() {
		return initTs;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public void setBlockType(BlockType blockType) {
		this.blockType = blockType;
	}

	/**
	 * A null run still refreshes the device snapshot but leaves the run fields and endTs
	 * unchanged.
	 */
	public void update(TestRun run) {
		if (run != null) {
			finished = run.isFinished();
			endTs = Clock.now();
			result = run.runState;
			startCon = run.getFailReason();
		}
		refresh();
	}

	public CallRecord(TestRun run) {
		this.initTs = Clock.now();
		this.type = run.getBlockType();
		this.id = run.getId();
		// update also calls refresh, which reads the battery again, so these readings are replaced
		// almost at once.
		readBattery();
		update(run);
	}

}
