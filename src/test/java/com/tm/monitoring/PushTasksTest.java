package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.Clock;
import app.push.PushMessageHandler;
import sdkbackend.SdkBackend;
import task.config.TaskConfig;
import task.config.TaskConfigImpl;

/**
 * Remote tasks from a push message through Monitor's filter to its dispatcher and the task log,
 * and a task config scheduled through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MonitorTest.Listener listener = new MonitorTest.Listener();
	private final List<Long> dispatched = new CopyOnWriteArrayList<>();
	private final PushMessageHandler handler = new PushMessageHandler();
	private SdkBackend backend;
	private Monitor monitor;

	@Before
	public void setUp() throws Exception {
		backend = new SdkBackend();
		app.deleteFile("ro_metadata.dat");
		monitor = MonitorTest.create(app, backend, new JSONObject());
		monitor.init();
		monitor.getDispatcher().addHandler(dispatched::add);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void start() throws Exception {
		MonitorTest.startMonitoring(monitor, listener);
	}

	private static Bundle push(Object tasks) throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("netperform", new JSONObject().put("os", "android").put("campaign_id", "c7")
				.put("tasks", tasks).toString());
		return bundle;
	}

	private String metadata() throws Exception {
		File file = new File(app.getFilesDir(), "ro_metadata.dat");
		String content = "";
		for (int i = 0; i < 100 && !content.contains("id{8}"); i++) {
			Thread.sleep(50);
			content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		}
		return content;
	}

	@Test
	public void pushedTasksAreFilteredDispatchedAndLogged() throws Exception {
		start();
		JSONArray tasks = new JSONArray().put(new JSONObject().put("id", 7))
				.put(new JSONObject().put("id", 8).put("ts", Clock.now() - 60000).put("maxAge", 1000));
		handler.handleBundle(push(tasks));
		assertEquals(List.of(7L), dispatched);
		String log = metadata();
		assertTrue(log, log.contains("maxAge{0}id{7}processed{1}source{1}campaignId{c7}"));
		assertTrue(log, log.contains("maxAge{1000}id{8}processed{0}"));

		handler.handleBundle(push(new JSONArray().put(new JSONObject().put("id", 7))));
		assertEquals(List.of(7L), dispatched);
	}

	@Test
	public void tasksInTheBackendAnswerReachTheFilter() throws Exception {
		start();
		backend.addTask(5, 0);
		monitor.logEvent(new app.json.JsonObject().putString("ev", "x"));
		for (int i = 0; i < 100 && dispatched.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of(5L), dispatched);
	}

	@Test
	public void inactiveOrMalformedPushesAreDropped() throws Exception {
		handler.handleBundle(push(new JSONArray().put(new JSONObject().put("id", 9))));
		assertTrue(dispatched.isEmpty());

		start();
		handler.handleBundle(push("not a list"));
		assertTrue(dispatched.isEmpty());
		StringBuilder errors = new StringBuilder();
		Monitor.appendDump(errors);
		assertTrue(errors.toString(), errors.toString().contains("JSONException"));
	}

	@Test
	public void scheduledTaskConfigRunsWhenDue() {
		TaskConfig config = new TaskConfigImpl(new JSONObject(), TaskConfig.TaskType.EventTask, "t", "42", "",
				Clock.now() - 1000, Clock.now() + 60000, 0, 0, new task.config.GeoFencingElement(), null, null);
		config.start();
		assertTrue(dispatched.isEmpty());
		monitor.onTaskDue(42);
		assertEquals(List.of(42L), dispatched);
	}
}
