/*
 * Logging sink that saves call records into the monitor under the LOGAT tag and, only when
 * switched on, writes call events to the Android log.
 */
package app.monitor.events;

import android.util.Log;

import app.json.JsonObject;

import com.tm.monitoring.LogSink;
import com.tm.monitoring.Monitor;

public class CallLogListener implements LogSink {

	private boolean enabled;

	private final Monitor monitor = Monitor.getInstance();

	public CallLogListener() {
		// Each new instance registers itself with the monitor through addHeader.
		monitor.addHeader(this);
	}

	public void logRecord(CallRecord record) {
		JsonObject object = new JsonObject();
		object.putElement("e", record);
		monitor.saveTag("LOGAT", object.toString());
	}

	public void logEvent(CallEvent event) {
		// enabled starts false, so events are dropped until setEnabled(true) is called, while
		// logRecord saves records regardless.
		if (enabled)
			Log.i("RO_APCLog", event.toString());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getName() {
		return "LOGAT";
	}

	@Override
	public String getVersion() {
		return "v{6}";
	}

	@Override
	public Options getOptions() {
		return null;
	}
}
