/*
 * Drives Monitor's measurement modules through Robolectric's telephony, power, settings and
 * battery shadows and checks the tagged records they produce. setUp readies a SIM with carrier
 * privileges and creates Monitor without init. Each test can then set telephony state, or replace
 * the Monitor, before start initialises and starts it. awaitTag pumps the main looper and searches
 * both the metadata file and every backend report body. A record therefore passes whether it is
 * still stored or already uploaded.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import sdkbackend.SdkBackend;

/**
 * The measurement modules that the session starts, fed through Robolectric's telephony shadows;
 * what they record is read back from the SDK's tagged records.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionModulesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MonitorTest.Listener listener = new MonitorTest.Listener();
	/**
	 * Shadow of the application's telephony manager; tests set SIM, call, service, signal and
	 * display state on it.
	 */
	private final ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
	private SdkBackend backend;
	private Monitor monitor;

	@Before
	public void setUp() throws Exception {
		backend = new SdkBackend();
		app.deleteFile("ro_metadata.dat");
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setHasCarrierPrivileges(true);
		monitor = MonitorTest.create(app, backend, new JSONObject());
	}

	/**
	 * The telephony state set before the start reaches the modules as they register.
	 */
	private void start() throws Exception {
		monitor.init();
		MonitorTest.startMonitoring(monitor, listener);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Waits for a tagged record, stored or already sent with the session's data.
	 */
	private void awaitTag(String text) throws Exception {
		File file = new File(app.getFilesDir(), "ro_metadata.dat");
		StringBuilder content = new StringBuilder();
		// Runs up to 100 rounds of 50 ms. The content is rebuilt from scratch each round, and the
		// final assert prints everything read in the last round.
		for (int i = 0; i < 100 && content.indexOf(text) < 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			content.setLength(0);
			content.append(file.exists() ? new String(Files.readAllBytes(file.toPath())) : "");
			for (SdkBackend.Report report : backend.reports()) {
				content.append(report.body);
			}
		}
		assertTrue(text + " not in " + content, content.indexOf(text) >= 0);
	}

	@Test
	public void serviceStateAndSignalReachTheirTraces() throws Exception {
		// Set before start, so the service trace begins out of service.
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		telephony.setServiceState(outOfService);
		start();
		// An empty signal strength after start feeds the signal logs that are checked after the
		// stop.
		telephony.setSignalStrength(new SignalStrength());
		awaitTag("Ser{FSL{dt{");
		awaitTag("ServiceStateTickets{FSL{");

		// The trace and signal logs are awaited only after stopListening.
		monitor.stopListening(listener);
		awaitTag("ServiceStateTrace{records{record{ts{");
		awaitTag("SignalRecordLog{v{1}i{");
		awaitTag("SignalSampleLog{v{1}ss{");
	}

	@Test
	public void callStartRunsTheDataTaskConditions() throws Exception {
		// Replaces setUp's Monitor with one whose config sets a battery limit of 50.
		monitor = MonitorTest.create(app, backend, new JSONObject().put("core.data.battlimit", 50));
		// With airplane mode on and an off-hook call at start, the record must show result 3 with
		// startCon 1.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		start();
		awaitTag("LOGAT{e{type{1}");
		awaitTag("result{3}startCon{1}");

		// the config's battery limit holds the run back while the level is unknown and unplugged
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// Going idle and then off-hook again makes a new call start. With airplane mode now off,
		// the record shows startCon 2 instead.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		awaitTag("result{3}startCon{2}");

		// A sticky battery broadcast at level 80, above the limit of 50, lets the next call start
		// record result 1 with startCon -1.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		awaitTag("result{1}startCon{-1}");
	}

	@Test
	public void backgroundThroughputIsSampledAndFlushed() throws Exception {
		// The screen is set non-interactive, then 1.5 s pass before the stop, so background
		// throughput samples exist when they are flushed.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		start();
		Thread.sleep(1500);
		monitor.stopListening(listener);
		awaitTag("BGT{samples{s{ts{");
		awaitTag("BGT{bgt{");
	}

	@Test
	public void displayInfoAndDataConnectionAreRecorded() throws Exception {
		// LTE with an NR NSA override; their Android constant values are 13 and 3, as the expected
		// tag shows.
		telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
				TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
		start();
		awaitTag("DisplayInfo{e{ts{");
		awaitTag("networkType{13}overridingNetworkType{3}");

		// getListenersForFlags is reached by reflection to get the listeners the SDK registered
		// for precise data-connection state.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		PreciseDataConnectionState state = new PreciseDataConnectionState.Builder()
				.setState(TelephonyManager.DATA_CONNECTED).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE).build();
		// Waits up to 5 s for such a listener to register, then delivers the connected LTE state
		// to each one directly.
		for (int i = 0; i < 100 && !((Iterable<?>) listeners.invoke(telephony, PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)).iterator().hasNext(); i++) {
			Thread.sleep(50);
		}
		for (Object listener : (Iterable<?>) listeners.invoke(telephony, PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)) {
			((PhoneStateListener) listener).onPreciseDataConnectionStateChanged(state);
		}
		awaitTag("DataConnection{ts{");
		// DATA_CONNECTED is 2 and LTE is 13 in the recorded state.
		awaitTag("state{2}nt{13}");
	}
}
