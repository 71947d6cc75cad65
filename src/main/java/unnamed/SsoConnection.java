/*
 * A service connection for single sign-on. Once bound, it stores the package and activity names
 * from the remote service in SsoService, then tries single sign-on. It falls back to web
 * authorization when that attempt returns false or when the service disconnects.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sina.sso.RemoteSSO;

class SsoConnection implements ServiceConnection {

	final SsoService owner;

	SsoConnection(SsoService service) {
		owner = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iservice) {
		RemoteSSO sso = RemoteSSO.Stub.asInterface(iservice);
		try {
			SsoService.ssoPackageName = sso.a();
			SsoService.ssoActivityName = sso.b();
			// An empty permission array is passed; a false result sends the user to web
			// authorization.
			if (!owner.startSingleSignOn(owner.activity, SsoConfig.appKey, new String[0], owner.requestCode)) {
				owner.webAuth.authorize(owner.activity, owner.listener);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.webAuth.authorize(owner.activity, owner.listener);
	}

}
