/*
 * Keeps one process-wide set of live activities so they can all be finished at once.
 * PayManager.callbackOnTokenInvalid calls clearAll before it notifies the caller that the token is
 * invalid.
 */
package com.evdavan.pay;

import android.app.Activity;

import java.util.HashSet;

/**
 * 所有sdk里在运行的activity都向ActivityClearer注册，在回调给调用方onTokenInvalid方法前
 * 将所有存活的Activity finish掉
 * 
 */
public final class ActivityClearer {

	private static final ActivityClearer INSTANCE = new ActivityClearer();

	/**
	 * Because this is a HashSet, an activity registered twice is stored once, and one unRegister
	 * removes it.
	 */
	private HashSet<Activity> mLivingActivities;

	private ActivityClearer() {
		mLivingActivities = new HashSet<Activity>();
	}

	public static ActivityClearer getInstance() {
		return INSTANCE;
	}

	public void register(Activity activity) {
		mLivingActivities.add(activity);
	}

	public void unRegister(Activity activity) {
		mLivingActivities.remove(activity);
	}

	public void clearAll() {
		for (Activity activity : mLivingActivities) {
			activity.finish();
		}
		// Clearing the set after finishing drops the references to the finished activities, so a
		// second clearAll finishes nothing.
		mLivingActivities.clear();
	}
}
