/*
 * Hears a test run start and then succeed or fail.
 */
package app.monitor.events;

public interface TestListener {
	void onStart(TestRun run);

	void onSuccess(TestRun run);

	void onFailure(TestRun run);
}
