/*
 * Describes one call-related event, holding its time, type, optional text value and call, and
 * renders it for the log as a JSON array of one-key objects in this order: version, epoch time,
 * formatted time, event name, optional value, then call id.
 */
package app.monitor.events;

import com.tm.monitoring.Monitor;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallEvent  {

	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	private long timestamp = 0;
	private EventType type = EventType.UNDEFINED;
	private String value;
	private CallInfo call;

	public CallEvent(EventType type,long timestamp,CallInfo call) {
		this.timestamp = timestamp;
		this.type = type;
		this.value = null;
		this.call = call;
	}

	public CallEvent(EventType type, long timestamp, String value,CallInfo call) {
		this.timestamp = timestamp;
		this.type = type;
		this.value = value;
		this.call = call;
	}

	@Override
	public String toString() {
		// If any put throws JSONException, the error is logged and the empty string is returned
		// instead of a partial array.
		String ret = "";
		try {
			JSONArray jsonArr = new JSONArray();
			jsonArr.put(new JSONObject().put("v", 1));
			jsonArr.put(new JSONObject().put("t_epoch", String.valueOf(timestamp)));
			jsonArr.put(new JSONObject().put("t_human", String.valueOf(timeFormat.format(timestamp))));
			jsonArr.put(new JSONObject().put("event", this.type.toString()));
			// A null or empty value drops the event_val entry entirely rather than writing it
			// blank.
			if ((value != null) && (value.length() > 0))
				jsonArr.put(new JSONObject().put("event_val", this.value));
			// Without a call the id is written as the string -1, so every rendered event still
			// carries a call_id.
			if(call != null)
			 jsonArr.put(new JSONObject().put("call_id", this.call.id));
			else
			 jsonArr.put(new JSONObject().put("call_id", "-1"));
			ret = jsonArr.toString();
		} catch (JSONException e) {
			Monitor.logException(e);
		}
		return ret;
	}


	public enum EventType {
		CALL_STATE_CHANGED, CALL_RIL_ALERT, CALL_RIL_CONNECT, APC_INVOKE_CALL_START, APC_INVOKE_CALL_END, UNDEFINED
	}

}
