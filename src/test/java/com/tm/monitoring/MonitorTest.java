/*
 * Exercises Monitor's lifecycle in Robolectric against a local backend. create and startMonitoring
 * are static so the push and session test classes reuse them. setUp builds a Monitor with ext data
 * enabled, start initialises it and starts monitoring, and tearDown stops the backend and clears
 * the singleton. Listener counts the start and stop callbacks and keeps the last error. Its fields
 * are volatile so that writes from callback threads are visible to the test thread.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.DataCollector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.async.Task;
import app.config.NetPerformConfigLoader;
import app.core.Clock;
import app.json.JsonObject;
import app.prefs.PrefsProvider;
import app.time.TimeUtil;
import sdkbackend.SdkBackend;

/**
 * The SDK behind its config step: a plain JSON config, then Monitor's lifecycle against the
 * replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Listener listener = new Listener();
	private SdkBackend backend;
	private Monitor monitor;

	static class Listener implements NetPerformStateListener {
		volatile int started;
		volatile int stopped;
		volatile Error error;

		public void onStarted() { started++; }
		public void onPersonalizedStarted() { }
		public void onPersonalizationUpdated() { }
		public void onStopped() { stopped++; }
		public void onPersonalizedStopped() { }
		public void onError(Error error) { this.error = error; }
	}

	@Before
	public void setUp() throws Exception {
		backend = new SdkBackend();
		monitor = create(app, backend, new JSONObject().put("core.permissions", new JSONObject().put("flag.ext.data", 1)));
	}

	/**
	 * A Monitor behind the config step (a plain JSON config), uploading to the replacement backend.
	 */
	static Monitor create(Application app, SdkBackend backend, JSONObject config) throws Exception {
		System.setProperty("netperform.upload.url", backend.url());
		// Clears the package-visible singleton directly so that no instance from an earlier test
		// remains when create runs.
		Monitor.instance = null;
		// The header keys are put into the caller's own JSONObject, which is changed in place
		// before parsing.
		Monitor monitor = Monitor.create(app, NetPerformConfigLoader.parseConfig(config
				.put("header.os", "android").put("header.version", 3).put("core.config.sdk.matcher", "7.")));
		// Preferences are wiped after create, so values stored by earlier tests do not reach this
		// one.
		PrefsProvider.INSTANCE.getPreferences().edit().clear().commit();
		return monitor;
	}

	/**
	 * Releases an initialised Monitor and starts monitoring, until the listener hears it started.
	 */
	static void startMonitoring(Monitor monitor, Listener listener) throws Exception {
		monitor.release();
		monitor.startMonitoring(listener);
		// Polls up to 200 times at 50 ms, about 10 s. It returns without failing if started never
		// rises, so callers assert the count themselves.
		for (int i = 0; i < 200 && listener.started == 0; i++) {
			Thread.sleep(50);
		}
	}

	@After
	public void tearDown() {
		backend.stop();
		Monitor.instance = null;
	}

	private void start() throws Exception {
		monitor.init();
		startMonitoring(monitor, listener);
	}

	@Test
	public void startGivesStartedAndSessionAndStopGivesStoppedAndOptOut() throws Exception {
		start();
		assertEquals(1, listener.started);
		assertTrue(Monitor.getSession().isRunning());
		assertTrue(NetPerformContext.isDataCollectionActive());
		// Waits up to 5 s for a report carrying an opt-in record with value 1. The stop below must
		// then produce one with value 0.
		assertNotNull(backend.await("OptInOut{1|", 5000));

		// stopped is checked at once with no wait, so the callback must come before stopListening
		// returns.
		monitor.stopListening(listener);
		assertEquals(1, listener.stopped);
		assertFalse(NetPerformContext.isDataCollectionActive());
		assertNotNull(backend.await("OptInOut{0|", 5000));
	}

	@Test
	public void eventsAndCustomDataReachTheBackend() throws Exception {
		// custom data is refused, and said to be, while collection is inactive
		assertFalse(DataCollector.isCustomDataCollectionEnabled());
		start();
		assertTrue(DataCollector.isCustomDataCollectionEnabled());
		// A key with a space and capitals is refused with an exception. np.test is accepted, and
		// its padded value arrives trimmed.
		assertThrows(NetPerformException.class, () -> DataCollector.addCustomDataToNextMessage("Bad Key", "x"));
		assertTrue(DataCollector.addCustomDataToNextMessage("np.test", " value "));

		// The event goes out with the pending custom data at the start of the same report body.
		monitor.logEvent(new JsonObject().putString("ev", "hello").putHashDelimited("ids", Arrays.asList("", "a", "b")));
		SdkBackend.Report report = backend.await("ev{hello}", 5000);
		assertNotNull(report);
		assertTrue(report.body.startsWith("ext.np.test{value}"));
		// an empty first item keeps its place in a delimited list
		assertTrue(report.body, report.body.contains("ids{#a#b}"));
	}

	@Test
	public void noOpObserverIgnoresResultsAndEventAgeIsTimeSinceIt() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		// The latch shows that the task body ran. The looper pumping afterwards lets any posted
		// result reach the no-op observer, and the test passes only if nothing throws.
		new Task<>(() -> {
			ran.countDown();
			return "done";
		}).execute(new Task.NoOpObserver<>());
		ran.await();
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}

		// an event stamped 5 s ago on the elapsed-realtime clock, in nanoseconds
		assertEquals(5000, TimeUtil.ageOf((Clock.elapsedRealtime() - 5000) * 1000000L));
	}

	@Test
	public void storedHigherSdkVersionRefusesInitAndStart() {
		// Storing a version one above the library's code makes init throw. NetPerformContext.start
		// then reports NOT_INITIALIZED to the listener, and onStarted is never called.
		PrefsProvider.INSTANCE.getPreferences().edit().putInt("KEY_SDK_VERSION_CODE", LicenseCheck.VERSION_CODE + 1).commit();
		assertThrows(NetPerformException.class, () -> monitor.init());
		NetPerformContext.start(listener);
		assertEquals(NetPerformStateListener.Error.NOT_INITIALIZED, listener.error);
		assertEquals(0, listener.started);
	}
}
