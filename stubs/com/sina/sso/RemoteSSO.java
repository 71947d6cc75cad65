// Stand-in for the outside sign-on SDK's remote service interface (com.sina.sso.RemoteSSO), which
// has no Maven Central artifact: only the members the project calls.
package com.sina.sso;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The sign-on service of the installed client app: a() names its package, b() its sign-on
 * activity.
 */
public interface RemoteSSO extends IInterface {
	String a() throws RemoteException;

	String b() throws RemoteException;

	abstract class Stub {
		static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";

		/**
		 * The local service when the binder lives in this process, else a proxy that asks the
		 * remote one (transaction 1 for a(), 2 for b(), each answering one string).
		 */
		public static RemoteSSO asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof RemoteSSO) {
				return (RemoteSSO) local;
			}
			return new Proxy(binder);
		}
	}

	final class Proxy implements RemoteSSO {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return remote;
		}

		@Override
		public String a() throws RemoteException {
			return call(1);
		}

		@Override
		public String b() throws RemoteException {
			return call(2);
		}

		private String call(int code) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(Stub.DESCRIPTOR);
				remote.transact(code, data, reply, 0);
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
