package com.bridetra.platform.ui;

import android.app.Activity;
import android.os.Bundle;

import com.bridetra.platform.DkPlatform;

/**
 * Base of the platform screens: takes the orientation the game set on DkPlatform and keeps the
 * screen in ActivityStackManager while it lives.
 */
public class DKBaseActivity extends Activity {

	public int getScreenOrientation() {
		return DkPlatform.getInstance().getScreenOrientation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getScreenOrientation());
		ActivityStackManager.getInstance().add(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStackManager.getInstance().remove(this);
		super.onDestroy();
	}
}
