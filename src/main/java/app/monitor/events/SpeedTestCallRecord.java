/*
 * Run record for speed tests that adds a skip reason, written as an integer after the base fields.
 */
package app.monitor.events;

import app.json.JsonObject;

import com.ixvoza.netperform.speedtest.SpeedTestListener;

/**
 * Call record for Speedtest
 */
public class SpeedTestCallRecord extends CallRecord {

	SpeedTestListener.SkipReason skipReason = SpeedTestListener.SkipReason.NONE;


	public SpeedTestCallRecord(final TestRun run) {
		super(run);
	}

	@Override
	public void writeTo(final JsonObject e) {
		super.writeTo(e);
		e.putInt("skipReason",skipReason.toInteger());
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public SpeedTestCallRecord setSkipReason(final SpeedTestListener.SkipReason skipReason) {
		this.skipReason = skipReason;
		return this;
	}
}
