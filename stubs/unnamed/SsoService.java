// Stand-in for the outside sign-on SDK's single sign-on handler, which has no Maven Central
// artifact: only the members the project calls (SsoConnection).
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Single sign-on through the installed client app: SsoConnection stores the app's package and
 * sign-on activity here, then asks startSingleSignOn to open it, or falls back to webAuth.
 */
public class SsoService {
	public static String ssoPackageName;
	public static String ssoActivityName;

	public Activity activity;
	public int requestCode;
	public SsoConfig webAuth;
	public AuthListener listener;

	/**
	 * Opens the client app's sign-on activity for a result; false when it cannot be started.
	 */
	public boolean startSingleSignOn(Activity activity, String appKey, String[] permissions, int requestCode) {
		if (ssoPackageName == null || ssoActivityName == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.putExtra("appKey", appKey);
		intent.putExtra("scope", String.join(",", permissions));
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
