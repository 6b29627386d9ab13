package app.monitor.events;

import app.json.JsonObject;
import app.speedtest.SpeedTestConfig;
import app.speedtest.trigger.TestTrigger;

import com.tm.monitoring.Monitor;

import org.json.JSONObject;

/**
 * Configuration class to hold Automatic Speedtest related settings
 */

public class AutoSpeedTestConfig extends SpeedTestConfig {

	/**
	 * Compact form under "stCfg" with short keys.
	 */
	void writeTo(final JsonObject e) {
		JsonObject object = new JsonObject();
		object.putInt("bl", getBattLimit());
		object.putString("vUrl", getVideoUrl());
		object.putLong("ulMin", getAutoUlEval());
		object.putLong("pingMin", getAutoPingEval());
		object.putLong("webMin", getAutoWebEval());
		object.putLong("videoMin", getAutoVideoEval());
		object.putInt("displayOn",getDisplayMode().getValue());
		e.putObject("stCfg", object);
	}

	private static final int defaultDisplay = DisplayMode.OFF.getValue();

	// Setting keys
	private static final String ST_AUTO_BATTERY_LIMIT = "core.st.auto.battlimit";
	private static final String ST_AUTO_DISPLAY_ON = "core.st.auto.display.on";


	/**
	 * ANY is stored as -1, which differs from the default OFF (0).
	 */
	enum DisplayMode {
		ON (1),
		OFF (0),
		ANY(-1);

		/**
		 * Unknown values fall back to OFF, e.g. 5 becomes OFF.
		 */
		public static DisplayMode fromValue(final int val) {
			for (DisplayMode m : DisplayMode.values()) {
				if (m.value == val) {
					return m;
				}
			}
			return OFF;
		}

		private final int value;

		DisplayMode(final int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	public AutoSpeedTestConfig() {
	}

	/**
	 * Initializes configuration from Json settings
	 * @param json Settings
	 */
	public AutoSpeedTestConfig(JSONObject json) {
		// json must be non-null, because fromJson calls json.has on it.
		this.fromJson(json);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		// If the superclass returns null, null is returned without the automatic keys.
		if (json != null) {
			try {
				json.put(ST_AUTO_BATTERY_LIMIT, getBattLimit());
				json.put(ST_AUTO_DISPLAY_ON,getDisplayMode().getValue());
			} catch (Exception e) {
				Monitor.logException(e);
			}
		}
		return json;
	}

	/**
	 * @return Trigger type
	 */
	@Override
	public TestTrigger getTestType() {
		return TestTrigger.AUTOMATIC;
	}

	/**
	 * Loads configuration values from Json and stores them
	 * @param json JSON configuration
	 */
	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		// Absent keys keep their current values.
		if (json.has(ST_AUTO_BATTERY_LIMIT)) {
			setBattLimit(json.optInt(ST_AUTO_BATTERY_LIMIT, -1));
		}
		if (json.has(ST_AUTO_DISPLAY_ON)) {
			// The raw int is stored; unrecognised values only turn into OFF when read through
			// getDisplayMode.
			setDisplayMode(json.optInt(ST_AUTO_DISPLAY_ON, defaultDisplay));
		}
	}
	/**
	 * @return the display mode required for the automatic test
	 */
	public DisplayMode getDisplayMode() {
		return DisplayMode.fromValue(getInt(ST_AUTO_DISPLAY_ON, defaultDisplay));
	}

	/**
	 * Sets the display mode required for the automatic test
	 *
	 * @param mode Display mode value
	 */
	public void setDisplayMode(int mode) {
		put(ST_AUTO_DISPLAY_ON, mode);
	}

	/**
	 * Sets the battery level limit
	 *
	 * @param value Battery level limit
	 */
	public void setBattLimit(int value) {
		put(ST_AUTO_BATTERY_LIMIT, value);
	}

	/**
	 * @return the battery level limit
	 */
	public int getBattLimit() {
		// Returns -1 when no limit has been stored.
		return getInt(ST_AUTO_BATTERY_LIMIT, -1);
	}
}
