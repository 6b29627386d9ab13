/*
 * Stand-in for an unidentified library bundled with the app, which App.onCreate initialises with
 * the application context. Nothing is known of what it does, so it does nothing.
 */
package e.a;

import android.content.Context;

public class a {
	public static void a(Context context) {
	}
}
