// Stand-in for the Adobe AIR runtime's FREContext. The host hands the game's Activity in, and keeps
// every status event in the order it was dispatched so that it can read them back.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Status events are only recorded, not sent to ActionScript as in AIR; getActivity is null until
 * setActivity is called.
 */
public abstract class FREContext {
	private Activity activity;
	private final List<String[]> statusEvents = Collections.synchronizedList(new ArrayList<String[]>());

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Host side: the runtime hands the game's Activity to the context. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new String[] { code, level });
	}

	/** Host side: each event dispatched so far, as {code, level}, oldest first. */
	public List<String[]> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<String[]>(statusEvents);
		}
	}
}
