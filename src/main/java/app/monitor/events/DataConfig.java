/*
 * Upload run settings kept as key/value entries in the base config: connection type, timeout,
 * network subtype and family, transfer delay, battery limit and an excluded-subtype list. Apart
 * from the connection type, which defaults to ALL, each numeric setting defaults to -1 when unset,
 * and the upload task treats -1 as no rule. load reads JSON by key, toJson writes back to the same
 * long keys, and writeTo writes short keys for records. The excluded list is stored as strings and
 * crosses JSON as one pipe-separated string.
 */
package app.monitor.events;

import app.json.JsonObject;
import app.net.BaseConfig;

import com.tm.monitoring.Monitor;

import org.json.JSONObject;

public class DataConfig extends BaseConfig {

	private static final String noSubtypes[] = new String[0];

	/**
	 * ALL has value 2, which is used when no connection type is stored.
	 */
	private static final int defaultType = ConnectionType.ALL.getValue();

	/**
	 * @see ConnectionType
	 */
	private static final String DATA_RUN_TYPE = "core.auto.data.conn.type";
	private static final String DATA_RUN_TIMEOUT = "core.auto.data.timeout";
	private static final String DATA_RUN_RAT_SUBTYPE = "core.auto.data.conn.rat.subtype";
	private static final String DATA_RUN_RAT_FAMILY = "core.auto.data.conn.rat.familiy";
	private static final String DATA_RUN_RAT_EXCLUDE = "core.auto.data.rat.excl";
	private static final String DATA_RUN_TRANSFER_DELAY = "core.auto.data.conn.trans.delay";
	private static final String DATA_RUN_BATT_LIMIT = "core.data.battlimit";


	public enum ConnectionType {
		MOBILE(0),
		WIFI(1),
		ALL(2);

		private final int value;

		ConnectionType(int value){
			this.value=value;
		}

		public int getValue() {
			return this.value;
		}
	}




	public DataConfig(){}

	public void setRatFamily(int family) {
		put(DATA_RUN_RAT_FAMILY, family);
	}


	public int getRatFamily() {
		return getInt(DATA_RUN_RAT_FAMILY, -1);
	}

	public long getTransDelay() {
		return getLong(DATA_RUN_TRANSFER_DELAY, -1L);
	}

	/**
	 * Stored strings are parsed back to ints, so a non-numeric entry throws NumberFormatException;
	 * with nothing stored the result is an empty array.
	 */
	public int[] getExcludedSubtypes() {
		String[] values = getStringArray(DATA_RUN_RAT_EXCLUDE,noSubtypes);
		int[] result = new int[values.length];
		if (values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				result[i] = Integer.valueOf(values[i]);
			}
		}
		return result;
	}

	/**
	 * Joins the values with pipes, so [3, 13] gives 3|13, and an empty list gives an empty result.
	 */
	private String subtypesString() {
		int[] types = getExcludedSubtypes();
		String res = "";
		if (types.length > 0) {
			for (int i = 0; i < types.length; i++) {
				if (i == 0) {
					res += types[i];
				} else {
					res = res + "|" + types[i];
				}
			}
		}
		return res;
	}

	private void parseSubtypes(String s) {
		// An empty string leaves the stored list unchanged instead of clearing it, while 3|13 is
		// split and stored as [3, 13].
		if (s.length() > 0) {
			String[] types = s.split("\\|");
			if (types.length > 0) {
				int[] r = new int[types.length];
				for (int i = 0; i < types.length; i++) {
					r[i] = Integer.valueOf(types[i]);
				}
				setExcludedSubtypes(r);
			}
		}
	}

	public void setBattLimit(int limit) {
		put(DATA_RUN_BATT_LIMIT, limit);
	}

	public void setTransDelay(long delay) {
		put(DATA_RUN_TRANSFER_DELAY,delay);
	}

	public void setConnType(ConnectionType connectionType) {
		// Stores the ordinal while toJson writes getValue; the two match for all three constants,
		// so values()[stored] in getConnType recovers the same type. A stored number outside 0 to
		// 2 makes getConnType throw ArrayIndexOutOfBoundsException.
		put(DATA_RUN_TYPE,connectionType.ordinal());
	}

	public ConnectionType getConnType() {
		return ConnectionType.values()[getInt(DATA_RUN_TYPE,defaultType)];
	}


	JSONObject toJson() {
		JSONObject jc = new JSONObject();
		try {
			jc.put(DATA_RUN_TYPE, getConnType().getValue());
			jc.put(DATA_RUN_TIMEOUT, getTimeout());
			jc.put(DATA_RUN_RAT_SUBTYPE, getSubtype());
			jc.put(DATA_RUN_RAT_FAMILY, getRatFamily());
			jc.put(DATA_RUN_TRANSFER_DELAY, getTransDelay());
			jc.put(DATA_RUN_BATT_LIMIT, getBattLimit());
			jc.put(DATA_RUN_RAT_EXCLUDE, subtypesString());
		} catch (Exception e) {
			Monitor.logException(e);
		}
		return jc;
	}

	/**
	 * Only keys present in json change stored values. An exception, such as an out-of-range type
	 * or a non-numeric subtype, is logged and stops every key after it from loading.
	 */
	public void load(JSONObject json) {
		try {
			if (json != null && json.length() > 0) {
				if (json.has(DATA_RUN_TYPE)) {setConnType(ConnectionType.values()[json.optInt(DATA_RUN_TYPE,defaultType)]);}
				if (json.has(DATA_RUN_TIMEOUT)) {setTimeout(json.optInt(DATA_RUN_TIMEOUT, -1));}
				if (json.has(DATA_RUN_RAT_SUBTYPE)) {setSubtype(json.optInt(DATA_RUN_RAT_SUBTYPE, -1));}
				if (json.has(DATA_RUN_RAT_FAMILY)) {setRatFamily(json.optInt(DATA_RUN_RAT_FAMILY, -1));}
				if (json.has(DATA_RUN_TRANSFER_DELAY)) {setTransDelay(json.optLong(DATA_RUN_TRANSFER_DELAY, -1L));}
				if (json.has(DATA_RUN_BATT_LIMIT)) {setBattLimit(json.optInt(DATA_RUN_BATT_LIMIT, -1));}
				if (json.has(DATA_RUN_RAT_EXCLUDE)) {parseSubtypes(json.optString(DATA_RUN_RAT_EXCLUDE));}
			}
		} catch (Exception e) {
			Monitor.logException(e);
		}
	}

	public void setExcludedSubtypes(int[] subtypes) {
		// A null array is ignored and keeps the stored list, while an empty array stores an empty
		// list.
		if (subtypes != null) {
			String[] values = new String[subtypes.length];
			if ( subtypes.length > 0) {
				for (int i = 0; i < subtypes.length; i++) {
					values[i] = String.valueOf(subtypes[i]);
				}
			}
			put(DATA_RUN_RAT_EXCLUDE, values);
		}
	}

	public int getBattLimit() {
		return getInt(DATA_RUN_BATT_LIMIT, -1);
	}

	public void setTimeout(int timeout) {
		put(DATA_RUN_TIMEOUT,timeout);
	}

	public int getTimeout() {
		return getInt(DATA_RUN_TIMEOUT,-1);
	}

	public void setSubtype(int subtype) {
		put(DATA_RUN_RAT_SUBTYPE,subtype);
	}

	public int getSubtype() {
		return getInt(DATA_RUN_RAT_SUBTYPE,-1);
	}


	/**
	 * Writes the same values as toJson under short keys, nested as dataCfg in the given object.
	 */
	void writeTo(JsonObject e) {
		JsonObject object = new JsonObject();
		object.putInt("ct",getConnType().getValue());
		object.putInt("cto",getTimeout());
		object.putInt("sub",getSubtype());
		object.putInt("fam",getRatFamily());
		object.putLong("del",getTransDelay());
		object.putInt("bl",getBattLimit());
		object.putString("excl",subtypesString());

		e.putObject("dataCfg", object);
	}

}
