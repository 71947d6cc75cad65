package javax.microedition.midlet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import unnamed.RecordStore;
import unnamed.ScreenManager;

/**
 * The J2ME MIDlet on top of an Android activity: the activity callbacks drive the J2ME lifecycle
 * (onCreate starts the application, onPause pauses it, onDestroy destroys it).
 */
public abstract class MIDlet extends Activity {
	/**
	 * The running activity, set in onCreate before startApp.
	 */
	public static MIDlet activity;

	/**
	 * The screen manager of this activity, created before startApp so that views built in startApp
	 * find their context in ScreenManager.midlet.
	 */
	protected ScreenManager screenManager;

	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		RecordStore.setContext(this);
		screenManager = ScreenManager.getInstance(this);
		startApp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseApp();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyApp(true);
	}

	/**
	 * Ends the activity (the J2ME notifyDestroyed).
	 */
	public final void notifyDestroyed() {
		finish();
	}

	/**
	 * Notice that the application has entered the paused state (the J2ME notifyPaused). Android
	 * pauses the activity itself, so nothing further is done.
	 */
	public final void notifyPaused() {
	}

	/**
	 * Hands the URL to the system (browser, dialer, installer). Returns false: the application does
	 * not need to exit before the request is served.
	 */
	public final boolean platformRequest(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return false;
	}
}
