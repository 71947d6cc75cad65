// Stand-in for the outside sign-on SDK's entry point (app key and web authorization), which has no
// Maven Central artifact: only the members the project calls.
package unnamed;

import android.app.Activity;

/**
 * Holds the app key and runs the web authorization that SsoConnection falls back to.
 */
public class SsoConfig {
	public static String appKey = "";

	/**
	 * The web authorization needs the outside sign-on server, which this build does not have: the
	 * attempt ends at once with an error to the listener.
	 */
	public void authorize(Activity activity, AuthListener listener) {
		listener.onError(new AuthError("web authorization is not available"));
	}
}
