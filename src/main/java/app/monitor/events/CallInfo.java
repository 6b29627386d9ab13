package app.monitor.events;

/**
 * The call an event belongs to.
 */
public class CallInfo {

	public final long id;

	public CallInfo(long id) {
		this.id = id;
	}
}
