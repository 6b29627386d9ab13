package draletro.recarga.callback;

/**
 * Requests of the coverage screen to its host.
 */
public interface CoverageCallback
{
	/** Ask for the background location; the answer goes to the fragment's request code 86. */
	void onBackgroundLocationRequested();
	
	/** Show the coverage screen again. */
	void onReloadCoverage();
	
	/** The location was refused: leave the coverage screen. */
	void onLocationRefused();
}
