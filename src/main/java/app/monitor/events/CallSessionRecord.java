/*
 * Extends the run record with call session details, merging the two counts, the call start and end
 * times and the number list into the same JSON object the base record writes.
 */
package app.monitor.events;

import app.json.JsonObject;

import java.util.Arrays;

public class CallSessionRecord extends CallRecord {

	/**
	 * The default single empty string yields one numbers entry with an empty value, and any field
	 * whose setter is never called is written as -1.
	 */
	private String[] numbers = { "" };
	private int cssCount = -1;
	private int cseCount = -1;
	private long callStartTs = -1;
	private long callEndTs = -1;

	private static JsonObject numberEntry(String value) {
		JsonObject o = new JsonObject();
		o.putString("number", value);
		return o;
	}

	@Override
	public void writeTo(JsonObject e) {
		super.writeTo(e);
		JsonObject object = new JsonObject();
		object.putInt("css", cssCount);
		object.putInt("cse", cseCount);
		object.putLongAsString("cstartTs", callStartTs);
		object.putLongAsString("cendTs", callEndTs);
		// Each number becomes its own object with a single number key, so an array of two numbers
		// gives two entries.
		object.putMapped("numbers", Arrays.asList(numbers), (s) -> numberEntry(s));
		e.merge(object);
	}

	@Override
	public void update(TestRun run) {
		super.update(run);
	}

	public void setCssCount(int cssCount) {
		this.cssCount = cssCount;
	}

	public void setNumbers(String[] numbers) {
		this.numbers = numbers;
	}

	public void setCseCount(int cseCount) {
		this.cseCount = cseCount;
	}

	public void setCallStartTs(long callStartTs) {
		this.callStartTs = callStartTs;
	}

	public void setCallEndTs(long callEndTs) {
		this.callEndTs = callEndTs;
	}

	public CallSessionRecord(TestRun run) {
		super(run);
	}


}
