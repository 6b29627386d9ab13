package app.monitor.events;

import app.upload.TaskResult;

/**
 * Progress of one upload request.
 */
public interface ResultListener {
	void onStart();

	void onSuccess(TaskResult result);

	void onFailure(TaskResult result);

	void onCancel();
}
