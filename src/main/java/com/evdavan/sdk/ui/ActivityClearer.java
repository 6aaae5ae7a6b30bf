/*
 * Keeps one shared set of live activities so they can be finished together, or all except those
 * whose simple class name matches; BaseActivity adds each instance in onCreate and removes it in
 * onDestroy.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;

import java.util.HashSet;
import java.util.Iterator;

public class ActivityClearer {

	private static final ActivityClearer INSTANCE = new ActivityClearer();
	
	private HashSet<Activity> livingActivities = new HashSet<Activity>();
	
	private ActivityClearer() {
		
	}
	
	public static ActivityClearer getInstance() {
		return INSTANCE;
	}
	
	public void register(Activity activity) {
		livingActivities.add(activity);
	}
	
	public void unRegister(Activity activity) {
		livingActivities.remove(activity);
	}
	
	public void clearAll() {

		for (Activity a : livingActivities) {
			a.finish();
		}
		livingActivities.clear();
		
	}
	public synchronized void clearAllExcept(String name) {

		Iterator<Activity> iterator = livingActivities.iterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			// Matching uses getSimpleName, so same-named classes in different packages are all
			// kept.
			if (!activity.getClass().getSimpleName().equals(name)) {
				activity.finish();
				iterator.remove();
			}
		}
		
	}
	
}
