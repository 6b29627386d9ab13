/*
 * Gatekeeper and sender for one data upload run. run first checks radio, battery and network
 * conditions against the run's DataConfig, and on failure marks the run and tells the listener.
 * When every check passes, it dumps the monitor session and its buffer into one payload and hands
 * a request to TaskExecutor. Success or failure reaches the listener through onResult, and a
 * success records the transfer time that the next delay check reads.
 */
package app.monitor.events;

import android.os.BatteryManager;

import app.core.Clock;
import app.device.NetworkApi;
import app.prefs.DataTransferStats;
import app.upload.UploadTask;
import app.upload.TaskExecutor;
import app.upload.TaskRequest;
import app.upload.TaskResult;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TmDataLogger;
import com.tm.monitoring.battery.BatteryInfo;

/**
 * Sends the collected session data as a request once all run conditions pass
 */
public class CallStartTask extends UploadTask implements ResultListener {

	private TestRun run;
	private TestListener listener;
	private DataConfig dataConfig;

	/**
	 * dataConfig is taken only when both run and listener are non-null. Otherwise it stays
	 * null, every config-based check passes, and the delay limit is -1.
	 */
	CallStartTask(TestListener listener, TestRun run) {
		this.run = run;
		this.listener = listener;
		if (run != null && listener != null) {
			dataConfig = run.dataConfig;
		}
	}

	/**
	 * Checks run in a fixed order and the first failure is returned, so a run failing several
	 * conditions reports only the earliest; for example, radio off hides a low battery.
	 */
	private FailReason checkConditions() {
		if (!NetworkApi.isRadioOn()) {
			return FailReason.FAILED_REASON_RADIO_OFF;
		}
		FailReason br = checkBattery();
		if (br != FailReason.PASSED) {
			return br;
		}
		FailReason f = checkFamily();
		if (f != FailReason.PASSED) {
			return f;
		}
		FailReason s = checkSubtype();
		if (s != FailReason.PASSED) {
			return s;
		}
		FailReason n = checkNetworkTypes();
		if (n != FailReason.PASSED) {
			return n;
		}
		FailReason d = checkDataDelay();
		if (d != FailReason.PASSED) {
			return d;
		}
		return FailReason.PASSED;
	}

	/**
	 * Fails only when connected and the current network code is in the excluded list; with no
	 * connection or an empty list it passes.
	 */
	private FailReason checkNetworkTypes() {
		int[] types = new int[0];
		if (dataConfig != null) {
			types = dataConfig.getExcludedSubtypes();
		}
		if (types.length == 0) {
			return FailReason.PASSED;
		}
		if (NetworkApi.isConnected()) {
			int ct = NetworkApi.getMobileNetworkType().getNetworkCode();
			for (int t : types) {
				if (t == ct) {
					return FailReason.FAILED_DATA_TRANS_NETWORK_TYPE;
				}
			}
		}
		return FailReason.PASSED;
	}

	private FailReason checkDataDelay() {
		long lastTs = DataTransferStats.getLastTransferTs();
		long now = Clock.now();
		long delay = dataConfig != null ? dataConfig.getTransDelay() : -1L;
		// Passes only when more time than the delay has gone by since the last transfer. For
		// example, delay 60000, last 1000 and now 50000 give a gap of 49000, which fails. With a
		// delay of -1, any gap of zero or more passes.
		if (now - lastTs > delay) {
			return FailReason.PASSED;
		}
		return FailReason.FAILED_DATA_TRANS_DELAY;
	}

	private FailReason checkFamily() {
		int family = -1;
		if (dataConfig != null) {
			family = dataConfig.getRatFamily();
		}
		// -1 means there is no family rule; once one is set, being disconnected fails the check,
		// unlike in checkNetworkTypes.
		if (family == -1) {
			return FailReason.PASSED;
		}
		if (NetworkApi.isConnected()) {
			// The family is matched against the ordinal of the current network class.
			if (NetworkApi.getMobileNetworkType().getNetworkClass().ordinal() == family) {
				return FailReason.PASSED;
			}
		}
		return FailReason.FAILED_DATA_TRANS_NETWORK_TYPE;
	}

	private FailReason checkSubtype() {
		int subtype = -1;
		if (dataConfig != null) {
			subtype = dataConfig.getSubtype();
		}
		// As in checkFamily, a set subtype fails when disconnected or when the current network
		// code differs.
		if (subtype == -1) {
			return FailReason.PASSED;
		}
		if (NetworkApi.isConnected()) {
			if (NetworkApi.getMobileNetworkType().getNetworkCode() == subtype) {
				return FailReason.PASSED;
			}
		}
		return FailReason.FAILED_DATA_TRANS_NETWORK_TYPE;
	}


	private FailReason checkBattery() {
		int bl = -1;
		if (dataConfig != null) {
			bl = dataConfig.getBattLimit();
		}
		if (bl == -1) {
			return FailReason.PASSED;
		}
		BatteryInfo battery = Monitor.getInstance().getBatteryInfo();
		int plugged = battery.getPlugged();
		int level = battery.getLevel();
		// Below the limit the check still passes while charging by AC, USB or wireless; for
		// example, with limit 20 and level 15 it fails unplugged but passes on USB.
		if (level < bl) {
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ) {
				return FailReason.PASSED;
			}
			return FailReason.FAILED_REASON_BATTERY_LEVEL;
		}
		return FailReason.PASSED;
	}

	@Override
	public void run() {
		// Check all conditions
		FailReason fr = checkConditions();
		// A failed condition marks the run and reports onFailure; no request is sent.
		if (fr != FailReason.PASSED) {
			if (run != null) {
				run.runState = RunState.RUN_CONDITION_FAILED;
				run.failReason = fr;
				if (listener != null) {
					listener.onFailure(run);
				}
			}
			return;
		}

		if (Monitor.getInstance() != null) {
			StringBuilder sb = new StringBuilder(500000);
			TmDataLogger sessionData = Monitor.getSession();
			// With no session nothing is sent, and the listener hears neither a start nor a
			// result.
			if (sessionData != null) {
				if (listener != null) {
					listener.onStart(run);
				}
				sessionData.dumpTo(sb);
				sessionData.getBuffer().appendTo(sb);

				TaskRequest request = new TaskRequest(this);
				request.init();
				request.setPayload(sb.toString());
				// Without a config the request's timeout is left as it was before this call.
				if (dataConfig != null) {
					request.setTimeout(dataConfig.getTimeout());
				}
				TaskExecutor.execute(request);
			}
		}
	}


	/**
	 * The upload's outcome reaches this task as success or failure.
	 */
	@Override
	public void onResult(TaskResult result) {
		if (result.isSuccess()) {
			onSuccess(result);
		} else {
			onFailure(result);
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onSuccess(TaskResult result) {
		if (listener != null) {
			listener.onSuccess(run);
		}
		// checkDataDelay compares against this timestamp, so the next run must wait out the delay
		// after a success; failures do not reset it.
		DataTransferStats.setLastTransferTs(Clock.now());
	}

	@Override
	public void onFailure(TaskResult result) {
		if (listener != null) {
			listener.onFailure(run);
		}
	}

	@Override
	public void onCancel() {

	}
}
