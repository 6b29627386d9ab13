/*
 * Checks how remote tasks from a push or from the backend's answer are handled. setUp deletes the
 * metadata file and creates and initialises Monitor through MonitorTest.create, and start begins
 * monitoring. schedule registers an active task config, push wraps a task list in a bundle, and
 * metadata polls the file for logged records. The tests read TaskHelper.isDue after each push: a
 * task that ran is no longer due, while one that was dropped still is.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertFalse;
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

import app.core.Clock;
import app.push.PushMessageHandler;
import sdk.core.jobs.TaskHelper;
import sdkbackend.SdkBackend;
import task.config.TaskConfig;
import task.config.TaskConfigImpl;

/**
 * Remote tasks from a push message or the backend's answer through Monitor's filter and
 * dispatcher to the task configs scheduled under their ids, and to the task log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MonitorTest.Listener listener = new MonitorTest.Listener();
	private final PushMessageHandler handler = new PushMessageHandler();
	private SdkBackend backend;
	private Monitor monitor;

	@Before
	public void setUp() throws Exception {
		backend = new SdkBackend();
		app.deleteFile("ro_metadata.dat");
		monitor = MonitorTest.create(app, backend, new JSONObject());
		monitor.init();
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
		// The payload is JSON text under the netperform key, holding os android, a campaign id and
		// the tasks value. tasks takes any object, so a malformed list can be sent too.
		bundle.putString("netperform", new JSONObject().put("os", "android").put("campaign_id", "c7")
				.put("tasks", tasks).toString());
		return bundle;
	}

	/** A task config under the id, active now and for a minute, scheduled through the provider. */
	private static void schedule(long id) {
		// Valid from one second ago to a minute ahead, so it is active when the push arrives.
		new TaskConfigImpl(new JSONObject(), TaskConfig.TaskType.EventTask, "t", String.valueOf(id), "",
				Clock.now() - 1000, Clock.now() + 60000, 0, 0, new task.config.GeoFencingElement(), null, null).start();
	}

	private String metadata() throws Exception {
		File file = new File(app.getFilesDir(), "ro_metadata.dat");
		String content = "";
		// Polls up to 100 times at 50 ms until the record for id 8 appears, then returns whatever
		// was read, which may be empty.
		for (int i = 0; i < 100 && !content.contains("id{8}"); i++) {
			Thread.sleep(50);
			content = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		}
		return content;
	}

	@Test
	public void pushedTasksAreFilteredRunAndLogged() throws Exception {
		start();
		schedule(7);
		schedule(8);
		// Task 7 has no timestamp. Task 8 is stamped 60000 before now against a maxAge of 1000, so
		// it is logged unprocessed and stays due.
		JSONArray tasks = new JSONArray().put(new JSONObject().put("id", 7))
				.put(new JSONObject().put("id", 8).put("ts", Clock.now() - 60000).put("maxAge", 1000));
		handler.handleBundle(push(tasks));
		assertFalse(TaskHelper.isDue(7));
		assertTrue(TaskHelper.isDue(8));
		String log = metadata();
		assertTrue(log, log.contains("maxAge{0}id{7}processed{1}source{1}campaignId{c7}"));
		assertTrue(log, log.contains("maxAge{1000}id{8}processed{0}"));

		// a task already processed is not run again
		schedule(7);
		handler.handleBundle(push(new JSONArray().put(new JSONObject().put("id", 7))));
		assertTrue(TaskHelper.isDue(7));
	}

	@Test
	public void tasksInTheBackendAnswerReachTheFilter() throws Exception {
		start();
		schedule(5);
		// The backend puts task 5 into its answer. Logging an event makes an upload whose answer
		// carries it, and the loop waits up to 5 s for the task to stop being due.
		backend.addTask(5, 0);
		monitor.logEvent(new app.json.JsonObject().putString("ev", "x"));
		for (int i = 0; i < 100 && TaskHelper.isDue(5); i++) {
			Thread.sleep(50);
		}
		assertFalse(TaskHelper.isDue(5));
	}

	@Test
	public void inactiveOrMalformedPushesAreDropped() throws Exception {
		// Before monitoring starts, a push for 9 is dropped and 9 stays due.
		schedule(9);
		handler.handleBundle(push(new JSONArray().put(new JSONObject().put("id", 9))));
		assertTrue(TaskHelper.isDue(9));

		start();
		// tasks is a string rather than an array, so the task stays due and Monitor's dump records
		// a JSONException.
		handler.handleBundle(push("not a list"));
		assertTrue(TaskHelper.isDue(9));
		StringBuilder errors = new StringBuilder();
		Monitor.appendDump(errors);
		assertTrue(errors.toString(), errors.toString().contains("JSONException"));
	}
}
