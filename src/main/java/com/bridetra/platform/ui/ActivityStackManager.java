package com.bridetra.platform.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform screens that are open (each DKBaseActivity while it lives), so a finished login or
 * charge flow can close them all.
 */
public class ActivityStackManager {
	private static ActivityStackManager instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityStackManager getInstance() {
		if (instance == null) {
			instance = new ActivityStackManager();
		}
		return instance;
	}

	void add(Activity activity) {
		activities.add(activity);
	}

	void remove(Activity activity) {
		activities.remove(activity);
	}

	public void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
